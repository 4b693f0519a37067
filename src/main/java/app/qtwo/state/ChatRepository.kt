/*
 * The app's one source of chat state. While an account is stored it keeps one ChatSession to the
 * configured server and files everything the session reports into StateFlows: the connection,
 * messages per conversation (the peer's address for a direct chat, "#room" for a room), receipts,
 * typing, room info, blocks, knocks and the conversation list. Calls made before an account exists
 * run on a one-off connection. The wire calls themselves are the small helpers beside this file.
 */
package app.qtwo.state

import app.qtwo.protocol.ChatSession
import app.qtwo.protocol.ConnState
import app.qtwo.protocol.Host
import app.qtwo.protocol.Knock
import app.qtwo.protocol.Message
import app.qtwo.protocol.Prime
import app.qtwo.protocol.Protocol
import app.qtwo.protocol.Q2Client
import app.qtwo.protocol.ServerLine
import java.io.IOException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Suspend members throw on failure, except [report], [block], [deleteAccount] and [knock], which
 * return a Result for the dialogs that show it.
 */
class ChatRepository(
    private val accounts: AccountStore,
    private val settings: SettingsStore,
    val config: AppConfig,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _account = MutableStateFlow(accounts.load())
    val account: StateFlow<Account?> = _account.asStateFlow()

    private val _server = MutableStateFlow(settings.server())
    val server: StateFlow<ServerSettings> = _server.asStateFlow()

    internal val _conn = MutableStateFlow<ConnState>(ConnState.Idle)
    val conn: StateFlow<ConnState> = _conn.asStateFlow()

    /** Conversation id -> its messages, sorted by id. */
    private val _messages = MutableStateFlow<Map<String, List<Message>>>(emptyMap())
    val messages: StateFlow<Map<String, List<Message>>> = _messages.asStateFlow()

    /** Peer address -> how far it has received and read my messages. */
    private val _receipts = MutableStateFlow<Map<String, Protocol.Receipts>>(emptyMap())
    val receipts: StateFlow<Map<String, Protocol.Receipts>> = _receipts.asStateFlow()

    /** Conversation id -> (sender -> typing until, epoch millis). */
    internal val _typing = MutableStateFlow<Map<String, Map<String, Long>>>(emptyMap())
    val typing: StateFlow<Map<String, Map<String, Long>>> = _typing.asStateFlow()

    private val _roomInfo = MutableStateFlow<Map<String, ServerLine.RoomInfo>>(emptyMap())
    val roomInfo: StateFlow<Map<String, ServerLine.RoomInfo>> = _roomInfo.asStateFlow()

    private val _blocked = MutableStateFlow<Set<String>>(emptySet())
    val blocked: StateFlow<Set<String>> = _blocked.asStateFlow()

    private val _hasAgents = MutableStateFlow(false)
    val hasAgents: StateFlow<Boolean> = _hasAgents.asStateFlow()

    /** Bumped on every JOIN, PART, ASSIGNED and ROOMINFO line, so views refetch room details. */
    private val _roomChanges = MutableStateFlow(0)
    val roomChanges: StateFlow<Int> = _roomChanges.asStateFlow()

    /** Incoming requests to talk. */
    private val _knocks = MutableStateFlow<List<Knock>>(emptyList())
    val knocks: StateFlow<List<Knock>> = _knocks.asStateFlow()

    /** The known conversations; the ids persist per account. */
    private val meta = MutableStateFlow<Map<String, Meta>>(emptyMap())
    val conversations: StateFlow<List<Conversation>> =
        combine(meta, _messages, _roomInfo, ConversationsBuilder()).stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** The conversation on screen, if any; opening one makes it a conversation. */
    @Volatile var openConversation: String? = null
        set(value) { field = value; if (value != null) ensure(value) }

    @Volatile private var session: ChatSession? = null
    private var watchers: List<Job> = emptyList()
    /** Registered on every connect; kept until then when offline. */
    @Volatile private var pushToken: PushToken? = null

    init { _account.value?.let(::start) }

    private fun start(acc: Account) {
        meta.value = settings.conversations(acc.addr).associateWith { Meta() }
        val s = ChatSession({ _server.value.endpoints(config) }, acc.addr, acc.token, scope)
        session = s
        // Undispatched, so both collectors subscribe before the session says anything.
        watchers = listOf(
            scope.launch(start = CoroutineStart.UNDISPATCHED) { observeConnState(s) },
            scope.launch(start = CoroutineStart.UNDISPATCHED) { observeEvents(s, acc) },
        )
        s.start()
    }

    private fun store(acc: Account) {
        // A new address replaces the signed-in one: its session and data go first.
        if (_account.value != null) signOut()
        accounts.save(acc)
        _account.value = acc
        start(acc)
    }

    fun signOut() {
        session?.stop()
        watchers.forEach { it.cancel() }
        session = null
        accounts.clear()
        _account.value = null
        _conn.value = ConnState.Idle
        meta.value = emptyMap(); _messages.value = emptyMap(); _receipts.value = emptyMap()
        _typing.value = emptyMap(); _roomInfo.value = emptyMap(); _blocked.value = emptySet()
        _knocks.value = emptyList(); _hasAgents.value = false
    }

    fun onForeground() { session?.start() }

    fun onBackground() { session?.stop() }

    fun saveServer(s: ServerSettings) {
        settings.saveServer(s)
        _server.value = settings.server()
        // Reconnect to the new server at once.
        session?.run { stop(); start() }
    }

    fun myAddr(): String = _account.value?.addr.orEmpty()

    /** My agents are `<myLocal>.<name>@<myDomain>`. */
    fun isMyAgent(addr: String): Boolean {
        val me = myAddr()
        return me.isNotEmpty() && addr.substringAfterLast('@') == me.substringAfterLast('@') &&
            addr.substringBefore('@').startsWith(me.substringBefore('@') + ".")
    }

    /** Must not block: registers now when online, and on every later connect. */
    fun setPushToken(token: PushToken) {
        pushToken = token
        val s = session ?: return
        if (s.isOnline) scope.launch { PushTokenRegistration(s, token)(this) }
    }

    fun markRead(id: String) {
        editMeta { m -> m[id]?.let { m + (id to it.copy(unread = 0)) } ?: m }
        val s = session ?: return
        val last = _messages.value[id]?.lastOrNull()?.id
        scope.launch { runCatching { s.call { it.read(id, last) } } }
    }

    // ── Session callbacks (observeConnState, observeEvents, clearTypingAfter) ──

    internal fun onOnline(session: ChatSession, st: ConnState.Online) {
        st.hello.rooms.forEach(::ensure)
        scope.launch {
            runCatching { _roomInfo.value = session.call { onlineRoomInfoFetch(it) }.associateBy { it.room } }
            runCatching { _blocked.value = session.call { onlineBlockedFetch(it) }.map { it.addr }.toSet() }
            runCatching { _knocks.value = session.call { it.fetchKnocks() } }
            runCatching { _hasAgents.value = session.call { it.fetchAgents() }.isNotEmpty() }
            pushToken?.let { PushTokenRegistration(session, it)(this) }
            for (id in meta.value.keys) runCatching { merge(id, session.call { onlineHistoryFetch(it, id) }) }
        }
    }

    internal fun onEvent(me: String, line: ServerLine) {
        when (line) {
            is ServerLine.Msg -> {
                val m = line.message
                val conv = convOf(me, m.from, m.to)
                merge(conv, listOf(m))
                val unseen = m.from != me && conv != openConversation
                editMeta { it + (conv to (it[conv] ?: Meta()).let { mt -> if (unseen) mt.copy(unread = mt.unread + 1) else mt }) }
            }
            is ServerLine.Typing -> {
                val conv = convOf(me, line.from, line.to)
                // 0 seconds means stopped.
                val until = if (line.seconds > 0) System.currentTimeMillis() + line.seconds * 1000L else 0L
                setTyping(conv, line.from, until)
                if (until != 0L) scope.launch { clearTypingAfter(line.seconds, conv, line.from, until) }
            }
            is ServerLine.Receipt -> _receipts.update {
                val r = it[line.by] ?: Protocol.Receipts(0, 0)
                // Read implies delivered.
                it + (line.by to Protocol.Receipts(maxOf(r.delivered, line.id), if (line.read) maxOf(r.read, line.id) else r.read))
            }
            is ServerLine.Join -> { if (line.addr == me) ensure(line.room); _roomChanges.update { it + 1 } }
            is ServerLine.Part -> { if (line.addr == me) drop(line.room); _roomChanges.update { it + 1 } }
            // An invitation for one of my agents is not mine to join.
            is ServerLine.Invited -> if (line.forAgent == null) editMeta {
                it + (line.room to (it[line.room] ?: Meta()).copy(invitedBy = line.by))
            }
            is ServerLine.Knocked -> _knocks.update { ks ->
                ks.filterNot { it.from == line.knock.from && it.room == line.knock.room } + line.knock
            }
            is ServerLine.Accepted -> ensure(line.by)
            is ServerLine.RoomInfo -> { _roomInfo.update { it + (line.room to line) }; _roomChanges.update { it + 1 } }
            is ServerLine.Assigned -> _roomChanges.update { it + 1 }
            is ServerLine.Blocked -> _blocked.update { it + line.addr }
            else -> Unit
        }
    }

    /** An until of 0 removes the sender's entry. */
    internal fun setTyping(conv: String, from: String, until: Long) = _typing.update { all ->
        val here = all[conv].orEmpty().let { if (until == 0L) it - from else it + (from to until) }
        if (here.isEmpty()) all - conv else all + (conv to here)
    }

    // Rooms are filed under the room; a direct message under the other side.
    private fun convOf(me: String, from: String, to: String) = if (to.startsWith("#") || from == me) to else from

    private fun merge(conv: String, new: List<Message>) = _messages.update { all ->
        val ids = new.map { it.id }.toSet()
        all + (conv to (all[conv].orEmpty().filterNot { it.id in ids } + new).sortedWith(MessageIdComparator()))
    }

    /** Changes the conversations, saving the ids when the set changed. */
    private fun editMeta(f: (Map<String, Meta>) -> Map<String, Meta>) {
        val old = meta.getAndUpdate(f).keys
        val ids = meta.value.keys
        val addr = _account.value?.addr ?: return
        if (ids != old) settings.saveConversations(addr, ids)
    }

    private fun ensure(id: String) = editMeta { if (id in it) it else it + (id to Meta()) }

    private fun drop(id: String) {
        editMeta { it - id }
        _messages.update { it - id }
    }

    private suspend fun <T> call(block: suspend (Q2Client) -> T): T =
        (session ?: throw IOException("not connected")).call(block)

    /** The live session when signed in, else a one-off connection: connect, the call, QUIT. */
    private suspend fun <T> once(block: suspend (Q2Client) -> T): T {
        session?.let { return it.call(block) }
        return oneOff(block)
    }

    /** A one-off connection: connect, the call, QUIT. */
    private suspend fun <T> oneOff(block: suspend (Q2Client) -> T): T {
        return withContext(Dispatchers.IO) {
            val c = Q2Client.connect(_server.value.endpoints(config).first())
            try { block(c) } finally { c.quit() }
        }
    }

    // ── Before an account exists ──

    suspend fun signIn(addr: String, token: String) {
        // HELLO always goes on its own connection, never on the live session's.
        val hello = oneOff { it.helloSendOnly(addr, token) }
        store(Account(hello.addr, token))
    }

    suspend fun linkDevice(addr: String, code: String) {
        val token = once { it.linkDeviceToken(addr, code) }
        store(Account(addr.trim().lowercase(), token))
    }

    suspend fun register(addr: String): Protocol.Proof = once { app.qtwo.state.register(it, addr, accounts.proofKey()) }

    suspend fun verify(addr: String): String = once { it.verifyAddr(addr, accounts.proofKey()) }

    suspend fun checkHandle(handle: String): String = once(HandleCheck(handle))

    suspend fun sendEmailCode(email: String, handle: String) = once { SendEmailCodeCall(email, handle)(it) }

    suspend fun confirmEmailCode(email: String, code: String) {
        val (addr, token) = once(EmailCodeConfirmation(email, code))
        store(Account(addr, token))
    }

    suspend fun dnsSetup(addr: String, value: String): Protocol.DnsSetup = once(DnsSetupCall(addr, value))

    // ── Chats ──

    suspend fun send(id: String, text: String) {
        val msgId = call { SendMessageCall(id, text)(it) }
        merge(id, listOf(Message(msgId, Clock.System.now().epochSeconds, myAddr(), id, text)))
        ensure(id)
    }

    suspend fun knock(id: String, note: String): Result<String> = runCatching { call { it.knockReply(id, note) } }

    suspend fun loadHistory(id: String) {
        merge(id, call { it.loadHistoryMessages(id) })
        if (!id.startsWith("#")) {
            val r = call { it.loadReceipts(id) }
            // A RECEIPT event may have come in meanwhile: keep the later of each.
            _receipts.update { m ->
                val o = m[id] ?: r
                m + (id to Protocol.Receipts(maxOf(o.delivered, r.delivered), maxOf(o.read, r.read)))
            }
        }
    }

    suspend fun loadMembers(id: String): List<Protocol.Member> = call { it.whoRoom(id) }

    suspend fun setRoomInfo(room: String, name: String, icon: String?) {
        for (info in listOfNotNull(call { SetRoomNameCall(room, name)(it) }, call { it.changeRoomIcon(room, icon) })) {
            _roomInfo.update { it + (info.room to info) }
        }
    }

    suspend fun join(room: String) {
        call { it.joinTarget(room) }
        session?.addRoom(room)
        editMeta { it + (room to (it[room] ?: Meta()).copy(invitedBy = null)) }
    }

    suspend fun part(room: String) {
        call { partRoom(it, room) }
        session?.removeRoom(room)
        drop(room)
    }

    suspend fun acceptKnock(knock: Knock) {
        call { it.acceptKnock(knock, this) }
        _knocks.update { it - knock }
        if (knock.target == myAddr()) ensure(knock.from)
    }

    suspend fun declineKnock(knock: Knock) {
        call(KnockDecline(knock, this))
        _knocks.update { it - knock }
    }

    // ── Safety ──

    suspend fun report(addr: String, reason: String, details: String, msgId: ULong?): Result<Long> = runCatching {
        // "{reason}: {details}", skipping empty parts.
        call { ReportCall(addr, msgId?.toLong(), listOf(reason, details).filter { it.isNotEmpty() }.joinToString(": "))(it) }
    }

    suspend fun block(addr: String): Result<Unit> = runCatching {
        call { it.blockAddr(addr) }
        _blocked.update { it + addr }
    }

    suspend fun unblock(addr: String) {
        call { it.unblockAddr(addr) }
        _blocked.update { it - addr }
    }

    suspend fun refreshBlocked() {
        _blocked.value = call { app.qtwo.state.refreshBlocked(it) }.map { it.addr }.toSet()
    }

    /** On success the account is gone, so this signs out. */
    suspend fun deleteAccount(): Result<Unit> = runCatching {
        call(AccountDeletion(_account.value ?: throw IOException("not signed in")))
        signOut()
    }

    // ── Agents ──

    suspend fun agents(): List<ServerLine.Agent> = call { it.listAgents() }.also { _hasAgents.value = it.isNotEmpty() }

    suspend fun agentAllowed(agent: String): List<ServerLine.Allowed> = call { it.listAllowedAgent(agent) }

    suspend fun agentAllow(agent: String, target: String) = call { it.allowAgentIn(agent, target) }

    suspend fun agentDeny(agent: String, target: String) = call { it.denyAgentIn(agent, target) }

    suspend fun addAgent(name: String): Protocol.AgentClaim = call { it.addAgentClaim(name) }.also { _hasAgents.value = true }

    /** A fresh claim code for an agent that has not claimed yet. */
    suspend fun newAgentCode(agent: ServerLine.Agent): Protocol.AgentClaim = addAgent(agent.label)

    suspend fun removeAgent(addr: String) = call { RemoveAgentCall(addr)(it) }

    suspend fun removeAgentFromChat(agent: String, chat: String) = agentDeny(agent, chat)

    /** A name none of my agents has yet; never throws. */
    suspend fun freeAgentName(): String {
        val taken = runCatching { agents() }.getOrDefault(emptyList()).map { it.label }
        return generateSequence(1) { it + 1 }.map { "agent$it" }.first { it !in taken }
    }

    /** Adds a new agent to a room; a chat with one of my agents becomes a new room with both. */
    suspend fun addAgentToChat(chat: String, name: String): Pair<String, Protocol.AgentClaim> =
        if (chat.startsWith("#")) addAgentAndAllow(chat, chat, name)
        else addAgentAndAllow("#${chat.substringBefore('@').substringAfterLast('.')}-$name", chat, name)

    /** My agents that are this chat's peer or are allowed into it. */
    suspend fun chatAgents(chat: String): List<ServerLine.Agent> = call { c ->
        c.listAgents().filter { a -> a.addr == chat || c.listAllowedAgent(a.addr).any { it.target == chat } }
    }

    suspend fun roleDefs(): List<ServerLine.RoleDef> = call { RoleDefsCall()(it) }

    /** Agent address -> role id in [chat]. */
    suspend fun chatRoles(chat: String): Map<String, String> = call { it.listChatRoles(chat) }.associate { it.agent to it.role }

    suspend fun setRole(agent: String, chat: String, role: String) = call { SetRoleCall(agent, chat, role)(it) }

    suspend fun prime(): Prime.State? = call { primeState(it) }

    suspend fun primeOn(): String = call { app.qtwo.state.primeOn(it) }

    suspend fun primeOff() = call { app.qtwo.state.primeOff(it) }

    suspend fun hostOffer(): Host.Offer = call { it.requestHostOffer() }

    suspend fun host(agent: String): Host.Info? = call(HostLookup(agent))

    /** Hosts the agent, then hands it the prompt when one is given. */
    suspend fun hostAgent(name: String, provider: Host.Provider, key: String?, prompt: String?): Host.Info = call { c ->
        c.hostAgentInfo(name, provider, key).also { info -> if (prompt != null) HostPromptCall(info, prompt)(c) }
    }

    suspend fun hostOff(agent: String) = call { it.hostOff(agent) }
}
