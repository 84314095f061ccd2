/*
 * Immutable student record; every field except the integer id is kept as a string.
 */
package com.example.compose002

data class Estudiante(
    val id: Int,
    val tipo_documento: String,
    val numero_documento: String,
    val apellido_paterno: String,
    val apellido_materno: String,
    val nombres: String,
    val fecha_nacimiento: String,
    val correo_electronico: String
)
