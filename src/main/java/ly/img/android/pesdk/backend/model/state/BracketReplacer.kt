package ly.img.android.pesdk.backend.model.state

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Replaces a `<pattern>` placeholder with the current time, formatted with the
 * [SimpleDateFormat] pattern in group 1; an invalid pattern leaves the placeholder as it is.
 */
internal class BracketReplacer : (MatchResult) -> CharSequence {
    /**
     * One time for all matches, so every placeholder in a text shows the same moment.
     */
    private val now = Date()

    override fun invoke(match: MatchResult): CharSequence = try {
        SimpleDateFormat(match.groupValues[1], Locale.US).format(now)
    } catch (e: IllegalArgumentException) {
        match.value
    }
}
