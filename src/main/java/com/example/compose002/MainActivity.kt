/*
 * A Compose screen takes a numeric DNI, posts it as JSON to a student lookup endpoint through
 * Volley, and shows the returned fields read-only. MainActivity puts the screen inside the app
 * theme. The search button bumps a search counter, clears the shown fields and calls
 * buscarEstudiantePorDNI. That function's success or error callback then writes into the screen's
 * remembered state. A reply whose search number is no longer the latest is dropped, and the
 * checkbox row at the bottom reads the same state to show either the found result or the message.
 */
package com.example.compose002

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.example.compose002.ui.theme.Compose002Theme
import org.json.JSONObject

/**
 * Holds no state of its own. Everything lives in BuscarPorDNIScreen's remember values, not
 * rememberSaveable, so the screen starts empty again whenever the activity is recreated.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            Compose002Theme {
                BuscarPorDNIScreen()
            }
        }
    }
}

/**
 * Sends one POST whose body holds only the dni and reports one outcome. Either onSuccess gets an
 * Estudiante built from the reply's datos object, or onError gets a message. Volley delivers both
 * listeners on the main thread, which is why the callbacks can write Compose state directly.
 */
fun buscarEstudiantePorDNI(
    dni: String,
    context: Context,
    onSuccess: (Estudiante) -> Unit,
    onError: (String) -> Unit
) {
    // A system property named api.url overrides the default endpoint, and nothing in this code
    // sets it.
    val url = System.getProperty("api.url", "https://api.example/consultas/consultar_estudiante1.php")

    // Each call builds its own request queue, so no queue is shared between searches. The queue
    // stops its threads once its request has finished.
    val queue = Volley.newRequestQueue(context)
    queue.addRequestFinishedListener<JSONObject> { queue.stop() }

    // The DNI goes as a JSON string, so input 12345678 is sent as {"dni":"12345678"}.
    val jsonBody = JSONObject()
    jsonBody.put("dni", dni)

    val request = JsonObjectRequest(
        Request.Method.POST, url, jsonBody,
        { response ->
            try {
                Log.d("API_Response", response.toString()) // ✅ Muestra el JSON completo
                // A missing success key counts as false. So a reply like {"mensaje":"x"} reaches
                // onError with x, and a reply with neither key reaches it with the default text
                // below.
                val success = response.has("success") && response.getBoolean("success")


                if (success) {
                    // Each getInt or getString throws when its key is missing or of the wrong
                    // type. One absent field therefore fails the whole search through the catch
                    // instead of yielding a partial Estudiante.
                    val datos = response.getJSONObject("datos")
                    val id = datos.getInt("id")
                    val tipoDocumento = datos.getString("tipo_documento")
                    val numeroDocumento = datos.getString("numero_documento")
                    val apellidoPaterno = datos.getString("apellido_paterno")
                    val apellidoMaterno = datos.getString("apellido_materno")
                    val nombres = datos.getString("nombres")
                    val fechaNacimiento = datos.getString("fecha_nacimiento")
                    val correoElectronico = datos.getString("correo_electronico")

                    // The arguments are positional, so their order has to follow Estudiante's
                    // constructor parameters.
                    val estudiante = Estudiante(
                        id,
                        tipoDocumento,
                        numeroDocumento,
                        apellidoPaterno,
                        apellidoMaterno,
                        nombres,
                        fechaNacimiento,
                        correoElectronico
                    )
                    // onSuccess runs inside the try, so an exception thrown from the caller's
                    // callback also ends in onError.
                    onSuccess(estudiante)
                } else {
                    // optString returns the fallback only when mensaje is absent from the reply.
                    val mensaje = response.optString("mensaje", "No se encontró el estudiante.")
                    onError(mensaje)
                }
            } catch (e: Exception) {
                Log.e("buscarEstudiante", "Error parseando JSON o obteniendo campos", e)
                onError("Error al procesar los datos: ${e.localizedMessage}")
            }
        },
        { error ->
            val errorMessage = when {
                // networkResponse is null when no HTTP reply arrived, as on a timeout or no
                // connection. Those failures, and any status other than 404 or 500, fall to the
                // else branch.
                error.networkResponse?.statusCode == 404 -> "Servicio no encontrado. Verifica la URL."
                error.networkResponse?.statusCode == 500 -> "Error interno del servidor."
                else -> "Error de conexión: ${error.message ?: "Error desconocido"}"
            }
            onError(errorMessage)
        }
    )

    // Adding the request starts it. The function returns at once, before either listener has run.
    queue.add(request)
}


/**
 * Holds every field as remembered Compose state. Each callback of the latest search's
 * buscarEstudiantePorDNI overwrites that state as a whole, either filling every field or clearing
 * them all.
 */
@Composable
fun BuscarPorDNIScreen() {
    // Holds digits only, because the text field filters every edit.
    var dni by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    // Doubles as the status line. A successful search also sets it, to the found text.
    var errorMessage by remember { mutableStateOf("") }
    // Numbers the searches; a reply to any but the latest is ignored.
    var ultimaBusqueda by remember { mutableStateOf(0) }

    val context = LocalContext.current // Obtener el contexto actual

    // Variables para los datos del JSON
    var tipoDocumento by remember { mutableStateOf("") }
    var numeroDocumento by remember { mutableStateOf("") }
    var apellidoPaterno by remember { mutableStateOf("") }
    var apellidoMaterno by remember { mutableStateOf("") }
    var nombres by remember { mutableStateOf("") }
    var fechaNacimiento by remember { mutableStateOf("") }
    var correoElectronico by remember { mutableStateOf("") }

    // True only after the latest search succeeded. It drives the checkbox and picks the message
    // and its color.
    var encontrado by remember { mutableStateOf(false) } // Para el checkbox

    // Función para limpiar los campos
    val limpiarCampos = {
        tipoDocumento = ""
        numeroDocumento = ""
        apellidoPaterno = ""
        apellidoMaterno = ""
        nombres = ""
        fechaNacimiento = ""
        correoElectronico = ""
        encontrado = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text("Búsqueda por DNI", modifier = Modifier.padding(bottom = 16.dp),
            style = MaterialTheme.typography.headlineMedium
        )

        // The filter drops every non-digit, so typing 12a3 leaves 123 and pasting 12 34 leaves
        // 1234.
        OutlinedTextField(
            value = dni,
            onValueChange = { dni = it.filter { c -> c.isDigit() } },
            label = { Text("DNI") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier
                .fillMaxWidth()
        )

        Button(
            onClick = {
                if (dni.isNotEmpty()) {
                    // The button stays enabled while loading, so another click starts a new search
                    // whose number supersedes this one.
                    isLoading = true
                    errorMessage = ""
                    // Pre-increment stores the new number in busqueda. With ultimaBusqueda at 2,
                    // this search is 3, and a late reply from search 2 sees 2 != 3 and returns
                    // before touching any state.
                    val busqueda = ++ultimaBusqueda
                    // Clearing first keeps the previous student's data off screen while the new
                    // request runs.
                    limpiarCampos()
                    // Both callbacks capture busqueda as a fixed value but read ultimaBusqueda
                    // from state when they run. That is what lets them tell a stale reply from the
                    // current one.
                    buscarEstudiantePorDNI(
                        dni = dni,
                        context = context,
                        onSuccess = { estudiante ->
                            if (busqueda != ultimaBusqueda) return@buscarEstudiantePorDNI
                            tipoDocumento = estudiante.tipo_documento
                            numeroDocumento = estudiante.numero_documento
                            apellidoPaterno = estudiante.apellido_paterno
                            apellidoMaterno = estudiante.apellido_materno
                            nombres = estudiante.nombres
                            fechaNacimiento = estudiante.fecha_nacimiento
                            correoElectronico = estudiante.correo_electronico

                            encontrado = true
                            errorMessage = "Estudiante encontrado"
                            isLoading = false
                        },
                        onError = { error ->
                            if (busqueda != ultimaBusqueda) return@buscarEstudiantePorDNI
                            errorMessage = error
                            limpiarCampos()
                            isLoading = false
                        }
                    )
                } else {
                    // An empty DNI never reaches the network. The loading flag and the shown
                    // fields stay as they were.
                    errorMessage = "Por favor, ingrese un DNI"
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
        ) {
            // The spinner replaces the label while isLoading is true. Both callbacks of the latest
            // search set isLoading back to false.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
            } else {
                Text("Buscar por DNI")
            }
        }

        // Every field below is readOnly with an empty onValueChange, so only the search callbacks
        // change what they display.
        Spacer(modifier = Modifier.height(16.dp))

        // Campos mostrados (solo lectura)
        OutlinedTextField(value = apellidoPaterno, onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            label = { Text("Apellido Paterno") }, readOnly = true)
        OutlinedTextField(value = apellidoMaterno, onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            label = { Text("Apellido Materno") }, readOnly = true)
        OutlinedTextField(value = nombres, onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            label = { Text("Nombres") }, readOnly = true)
        OutlinedTextField(value = tipoDocumento, onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            label = { Text("Tipo de Documento") }, readOnly = true)
        OutlinedTextField(value = numeroDocumento, onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            label = { Text("Número de Documento") }, readOnly = true)

        OutlinedTextField(value = correoElectronico, onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            label = { Text("Correo Electrónico") }, readOnly = true)

        OutlinedTextField(value = fechaNacimiento, onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            label = { Text("Fecha de Nacimiento") }, readOnly = true)


        Spacer(modifier = Modifier.height(16.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clicks are ignored and the box is disabled unless a student was found, so it only
            // displays the result.
            Checkbox(checked = encontrado, onCheckedChange = {}, enabled = encontrado)
            // Before any reply arrives, errorMessage has just been cleared, so the row shows empty
            // text while the search is loading.
            val textoMensaje = if (encontrado) "Estudiante encontrado" else errorMessage
            // A found result uses a fixed ARGB color, and every other message uses the theme's
            // error color.
            val colorTexto = if (encontrado) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error

            Text(
                text = textoMensaje,
                color = colorTexto,
                modifier = Modifier.padding(8.dp)
            )

        }
    }
}

/**
 * Renders the screen in its initial state: empty fields, no message, and the checkbox unchecked
 * and disabled.
 */
@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    Compose002Theme {
        BuscarPorDNIScreen()
    }
}
