/*
 * Shows a controlled chat composer field whose text always comes from the caller's draft and whose
 * every edit is passed back through onDraft, so the caller must store and re-supply the new value
 * for typing to show.
 */
package app.qtwo.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Text field used to type a chat message, with its placeholder, style and
// transparent container and indicator colours.
@Composable
private fun ChatComposerField(
    draft: String,
    onDraft: (String) -> Unit,
    placeholder: String,
) {
    // The field grows to six lines before scrolling, while the placeholder stays on one line with
    // an ellipsis. All container and indicator colours are transparent, so no fill or underline is
    // drawn in any state and the background comes from the surrounding layout. The "composer" test
    // tag lets UI tests find this field.
    TextField(
        value = draft,
        onValueChange = onDraft,
        modifier = Modifier.fillMaxWidth().testTag("composer"),
        textStyle = LocalTextStyle.current.copy(fontSize = 16.sp),
        placeholder = {
            Text(
                placeholder,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        maxLines = 6,
        shape = RoundedCornerShape(26.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
    )
}
