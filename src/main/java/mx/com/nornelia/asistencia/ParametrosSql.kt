/*
 * Rewrites a SQL string so each placeholder becomes a plain '?' and collects the matching argument
 * values in the order the placeholders appear. compilar walks the text one character at a time. It
 * tracks whether it is inside a quoted string, a line comment or a block comment, and recognizes
 * placeholders only outside them. Three forms are accepted: %s and ? take the next sequential
 * argument, and @pN takes argument N directly. preparar keeps only the rewritten text.
 */
package mx.com.nornelia.asistencia

object ParametrosSql {
    fun preparar(sql: String, parametros: List<Any?>): String {
        return compilar(sql, parametros).sql
    }

    fun compilar(sql: String, parametros: List<Any?>): ConsultaPreparada {
        val builder = StringBuilder()
        // Holds the distinct positions used. A position may appear several times, and the final
        // check requires every argument to be referenced at least once.
        val referenciados = linkedSetOf<Int>()
        // Values in placeholder order, duplicates included, so a query using @p0 twice gets the
        // first argument twice.
        val valores = mutableListOf<Any?>()
        var posicionSecuencial = 0
        var indice = 0
        var comillaActual: Char? = null
        var comentarioLinea = false
        var comentarioBloque = false

        // Registra la posición usada, guarda su valor y escribe el marcador '?'.
        fun agregar(posicion: Int) {
            require(posicion in parametros.indices) {
                "La cantidad de parámetros SQL no coincide con la consulta."
            }
            referenciados += posicion
            valores += parametros[posicion]
            builder.append('?')
        }

        while (indice < sql.length) {
            val caracter = sql[indice]
            val siguiente = sql.getOrNull(indice + 1)
            val despuesDeSiguiente = sql.getOrNull(indice + 2)

            when {
                comentarioLinea -> {
                    builder.append(caracter)
                    // A line comment ends at the newline, which is kept in the output.
                    if (caracter == '\n') comentarioLinea = false
                    indice += 1
                }

                comentarioBloque -> {
                    builder.append(caracter)
                    if (caracter == '*' && siguiente == '/') {
                        builder.append('/')
                        comentarioBloque = false
                        indice += 2
                    } else {
                        indice += 1
                    }
                }

                comillaActual != null -> {
                    builder.append(caracter)
                    when {
                        // A backslash escapes the next character, so \' inside a single-quoted
                        // string does not close it.
                        caracter == '\\' && siguiente != null -> {
                            builder.append(siguiente)
                            indice += 2
                        }

                        caracter == comillaActual -> {
                            // A doubled quote, as in 'it''s', is copied and the string stays open.
                            if (siguiente == comillaActual) {
                                builder.append(siguiente)
                                indice += 2
                            } else {
                                comillaActual = null
                                indice += 1
                            }
                        }

                        else -> indice += 1
                    }
                }

                caracter == '"' || caracter == '\'' || caracter == '`' -> {
                    comillaActual = caracter
                    builder.append(caracter)
                    indice += 1
                }

                caracter == '#' -> {
                    comentarioLinea = true
                    builder.append(caracter)
                    indice += 1
                }

                // Two dashes start a comment only when followed by whitespace, so a--b is copied
                // as ordinary text.
                caracter == '-' && siguiente == '-' &&
                    despuesDeSiguiente?.isWhitespace() == true -> {
                    comentarioLinea = true
                    builder.append(caracter)
                    indice += 1
                }

                caracter == '/' && siguiente == '*' -> {
                    comentarioBloque = true
                    builder.append("/*")
                    indice += 2
                }

                // %s counts only when no letter or digit touches it on either side, so %status and
                // x%s are copied unchanged.
                caracter == '%' &&
                    siguiente == 's' &&
                    sql.getOrNull(indice - 1).let { it == null || !it.isLetterOrDigit() } &&
                    sql.getOrNull(indice + 2).let { it == null || !it.isLetterOrDigit() } -> {
                    agregar(posicionSecuencial)
                    posicionSecuencial += 1
                    indice += 2
                }

                caracter == '?' || (caracter == '@' && siguiente == 'p' && despuesDeSiguiente?.isDigit() == true) -> {
                    val posicion = if (caracter == '@') {
                        indice += 2
                        val inicio = indice
                        while (indice < sql.length && sql[indice].isDigit()) indice += 1
                        // For @p12, the two characters @p are skipped, the digits 12 are read, and
                        // the position is 12. This form does not move the sequential counter.
                        sql.substring(inicio, indice).toInt()
                    } else {
                        indice += 1
                        posicionSecuencial
                    }
                    agregar(posicion)
                    // For ?, the position equals the counter, so this advances it by one.
                    if (caracter == '?') posicionSecuencial = posicion + 1
                }

                else -> {
                    builder.append(caracter)
                    indice += 1
                }
            }
        }

        // Fails when an argument is never referenced, for example two arguments with only @p0 in
        // the query.
        require(referenciados.size == parametros.size) {
            "La cantidad de parámetros SQL no coincide con la consulta."
        }
        return ConsultaPreparada(builder.toString(), valores)
    }
}
