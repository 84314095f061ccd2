/*
 * Drives the real MainActivity through the Compose test rule against the Python service, checking
 * the empty start screen, input filtering, a successful lookup and an unknown DNI. Fields are
 * located by their label text and read through their EditableText semantics. Colors are verified
 * by capturing a node's pixels, which requires the native graphics mode.
 */
package com.example.compose002

import androidx.activity.compose.setContent
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityTest {
    /**
     * Left unannotated so that it runs only inside the chain below.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule(ServicioStandIn()).around(rule)

    private val etiquetas = listOf(
        "Apellido Paterno", "Apellido Materno", "Nombres", "Tipo de Documento",
        "Número de Documento", "Correo Electrónico", "Fecha de Nacimiento"
    )

    /**
     * Reads what the user typed, not the label, which also appears in the node's text.
     */
    private fun texto(campo: SemanticsNodeInteraction) =
        campo.fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /**
     * Returns the seven field contents in the order of etiquetas, matching the order of the
     * expected lists.
     */
    private fun campos() = etiquetas.map { texto(rule.onNode(hasText(it))) }

    private fun dni() = rule.onNode(hasSetTextAction() and hasText("DNI"))

    private fun buscar(mensaje: String) {
        rule.onNodeWithText("Buscar por DNI").performClick()
        // The lookup is asynchronous, so this waits up to 10 seconds for the message to appear.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(mensaje)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Flattens every pixel of the node into one list, so a test can ask whether a color appears
     * anywhere in the rendered text.
     */
    private fun colores(texto: String) = rule.onNodeWithText(texto).captureToImage().toPixelMap()
        .run { (0 until width).flatMap { x -> (0 until height).map { y -> get(x, y) } } }

    private fun pantallaVacia() {
        rule.onNodeWithText("Búsqueda por DNI").assertExists()
        rule.onNodeWithText("Buscar por DNI").assertExists()
        assertEquals("", texto(dni()))
        assertEquals(List(7) { "" }, campos())
        // The single toggle starts off and disabled, and becomes enabled only after a student is
        // found.
        rule.onNode(isToggleable()).assertIsOff().assertIsNotEnabled()
        rule.onNodeWithText("Estudiante encontrado").assertDoesNotExist()
        rule.onNodeWithText("Por favor, ingrese un DNI").assertDoesNotExist()
    }

    @Test
    fun abreConLaPantallaVacia() = pantallaVacia()

    @Test
    fun defaultPreviewMuestraLaPantallaVacia() {
        // Replaces the activity content with the preview, which must render the same empty screen.
        rule.activity.setContent { DefaultPreview() }
        pantallaVacia()
    }

    @Test
    fun encuentraAlEstudiantePorDNI() {
        // Nine characters are typed but only the eight digits are kept, as the next assertion
        // shows.
        dni().performTextInput("4567a8901")
        assertEquals("45678901", texto(dni()))
        buscar("Estudiante encontrado")
        assertEquals(
            listOf("Quispe", "Mamani", "Rosa Elena", "DNI", "45678901",
                "rosa.quispe@correo.example", "2004-03-15"),
            campos()
        )
        rule.onNode(isToggleable()).assertIsOn().assertIsEnabled()
        // Opaque green must appear somewhere in the success message.
        assertTrue(Color(0xFF4CAF50) in colores("Estudiante encontrado"))
    }

    @Test
    fun dniVacioNoEnviaNada() {
        rule.onNodeWithText("Buscar por DNI").performClick()
        rule.onNodeWithText("Por favor, ingrese un DNI").assertExists()
        // The button keeps its label: no request put it into its loading state.
        rule.onNodeWithText("Buscar por DNI").assertExists()
    }

    @Test
    fun dniDesconocidoMuestraElMensajeYLimpiaLaFicha() {
        dni().performTextInput("70123456")
        buscar("Estudiante encontrado")
        // Replacement rather than input, so the new DNI is not appended to the previous one.
        dni().performTextReplacement("11111111")
        buscar("No existe un estudiante con DNI 11111111.")
        // The fields filled by the earlier successful search must be cleared.
        assertEquals(List(7) { "" }, campos())
        rule.onNode(isToggleable()).assertIsOff().assertIsNotEnabled()
        // Compose002Theme passes no color scheme, so the default light scheme's error color is
        // what should be drawn.
        assertTrue(lightColorScheme().error in colores("No existe un estudiante con DNI 11111111."))
    }
}
