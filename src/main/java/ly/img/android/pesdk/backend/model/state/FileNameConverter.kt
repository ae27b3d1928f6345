package ly.img.android.pesdk.backend.model.state

/**
 * Replaces each `<...>` placeholder in a file name.
 */
internal class FileNameConverter : (String) -> String {

    /**
     * Each `<...>` span without a nested `<` is passed to BracketReplacer; text outside brackets
     * stays unchanged.
     */
    override fun invoke(name: String): String {
        return name.replace("[<]([^<]*)[>]".toRegex(), BracketReplacer())
    }
}
