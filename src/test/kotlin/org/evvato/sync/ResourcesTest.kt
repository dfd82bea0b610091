package org.evvato.sync

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.evvato.sync.ui.screens.settings.backup.Bip39
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun committedIdsResolveToTheirValues() {
        // Ids as the committed R.java gives them.
        assertEquals(2131886131, R.string.app_name)
        assertTrue(context.getString(2131886131).isNotBlank())
        assertTrue(context.getString(R.string.you_label, "Ann").contains("Ann"))
        val members = context.resources.getQuantityString(R.plurals.members_count, 3, 3)
        assertTrue(members.contains("3"))
        assertEquals(18, context.resources.getStringArray(R.array.guest_pseudonyms).size)
        val font: Typeface? = ResourcesCompat.getFont(context, org.evvato.sync.designsystem.R.font.jetbrains_mono_regular)
        assertNotNull(font)
    }

    @Test
    fun bip39WordListBacksGenerateAndValidate() {
        val standard = List(11) { "abandon" } + "about"
        assertTrue(Bip39.validate(context, standard))
        assertFalse(Bip39.validate(context, List(11) { "abandon" } + "zoo"))
        val words = Bip39.generate(context)
        assertEquals(12, words.size)
        assertTrue(Bip39.validate(context, words))
    }

    @Test
    fun everyLanguageHasEveryNameOfValues() {
        // A name missing from a language falls back to English without a word from aapt.
        val name = Regex("<(string|plurals|string-array) name=\"([^\"]+)\"")
        fun names(dir: String) = listOf("strings.xml", "strings_more.xml")
            .flatMap { f -> name.findAll(File("src/main/res/$dir/$f").readText()).map { it.value }.toList() }.toSet()
        val english = names("values")
        listOf("ru", "es", "fr", "tr", "zh", "fa", "ar").forEach { assertEquals(it, english, names("values-$it")) }
    }
}
