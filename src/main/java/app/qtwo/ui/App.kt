package app.qtwo.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import app.qtwo.state.ChatRepository

/**
 * Top-level Compose app. Branches between:
 *
 *  - Login flow (no account) — `LoginScreen` and `SettingsScreen`.
 *  - Authed flow — Home / Chat / Settings / UseDomain / Agents.
 */
@Composable
fun App(repo: ChatRepository) {
    // App only wraps the navigation graph in QtwoTheme, so every screen reached through AppNav is
    // drawn inside that theme.
    QtwoTheme {
        AppNav(repo = repo)
    }
}

@Composable
fun AppNav(repo: ChatRepository) {
    // Reading account as Compose state means any login or logout recomposes AppNav and picks the
    // matching graph; together with the keyed NavController, logging in starts a fresh back stack
    // at Home and leaves nothing from Login behind.
    val account by repo.account.collectAsStateCompat()
    // Re-create the NavController when auth transitions, keyed on whether there is an account.
    val nav = key(account == null) { rememberNavController() }

    if (account == null) {
        // Settings is registered in both graphs with different callbacks, so its back action and
        // links depend on which branch is active.
        NavHost(navController = nav, startDestination = LoginRoute) {
            composable<LoginRoute> {
                LoginScreen(
                    repo = repo,
                    // Settings is reachable from Login.
                    onOpenSettings = { nav.navigate(SettingsRoute) },
                )
            }
            composable<SettingsRoute> {
                SettingsScreen(repo = repo, onBack = { nav.popBackStack() })
            }
        }
    } else {
        NavHost(navController = nav, startDestination = HomeRoute) {
            composable<HomeRoute> {
                HomeScreen(
                    repo = repo,
                    onOpenChat = { id -> nav.navigate(ChatRoute(id)) },
                    onOpenAgents = { nav.navigate(AgentsRoute) },
                    onOpenAgentUseDomain = { d -> nav.navigate(UseDomainRoute(d)) },
                    onOpenSettings = { nav.navigate(SettingsRoute) },
                )
            }
            // toRoute decodes the typed ChatRoute stored in the back-stack entry, so args.id is
            // the id passed to navigate.
            composable<ChatRoute> { entry ->
                val args = entry.toRoute<ChatRoute>()
                ChatScreen(
                    repo = repo,
                    id = args.id,
                    onBack = { nav.popBackStack() },
                    // Navigate to the persisted chat, popping back to Home first so the
                    // back button returns to Home.
                    onOpen = { newId ->
                        nav.navigate(ChatRoute(newId)) {
                            // Without inclusive, popUpTo keeps Home and drops everything above it,
                            // so Home > Chat(draft) becomes Home > Chat(newId) rather than
                            // stacking a second chat.
                            popUpTo<HomeRoute>()
                        }
                    },
                )
            }
            composable<SettingsRoute> {
                SettingsScreen(
                    repo = repo,
                    onBack = { nav.popBackStack() },
                    onUseDomain = { nav.navigate(UseDomainRoute()) },
                )
            }
            composable<UseDomainRoute> { entry ->
                val args = entry.toRoute<UseDomainRoute>()
                // UseDomainRoute is opened with a domain from Home and with no argument from
                // Settings. popBackStack(HomeRoute, false) leaves Home on the stack, and it pops
                // nothing if Home is absent.
                UseDomainScreen(
                    repo = repo,
                    domain = args.domain,
                    onDone = { nav.popBackStack() },
                    // Pops back to Home.
                    onOpenHome = { nav.popBackStack(HomeRoute, false) },
                )
            }
            // Chats opened from Agents use a plain navigate, so back from such a chat returns to
            // Agents.
            composable<AgentsRoute> {
                AgentsScreen(
                    repo = repo,
                    onBack = { nav.popBackStack() },
                    onOpenChat = { id -> nav.navigate(ChatRoute(id)) },
                )
            }
        }
    }
}
