/*
 * Lists five word-count options: 12, 15, 18, 21 or 24.
 */
package org.pelrador

enum class WordCount {
    WORDS12,
    WORDS15,
    WORDS18,
    WORDS21,
    WORDS24;

    companion object
}
