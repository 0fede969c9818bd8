package com.milavio.model.helpers.fts

import kotlin.math.ln

class OkapiBM25 {
    companion object {
        /**
         * Expects SQLite FTS matchinfo in "pcnalx" layout: p, c, n, then c averages, c lengths,
         * then three ints per phrase per column.
         */
        fun score(
                matchinfo: Array<Int>,
                column: Int,
                b: Double = 0.75,
                k1: Double = 1.2
        ): Double {
            val p = matchinfo[0] // count of search queries, e.g. number of phrase in fts table
            val c = matchinfo[1] // number of columns in search table
            val s = matchinfo[2].toDouble() // number of rows in the table
            val avgLength = matchinfo[3 + column].toDouble() // average token count of the column
            val docLength = matchinfo[3 + c + column].toDouble() // token count of the column in the current row
            val x = 3 + c + c // offset of the per-phrase hit triples
            var sum = 0.0
            for (i in 0 until p) {
                // E.g. two columns, phrase 1, column 0: x is 7, start is (0 + 2) * 3 + 7 = 13.
                val start: Int = (column + i * c) * 3 + x
                val hit: Int = matchinfo[start]
                val containedInDocuments: Int = matchinfo[start + 2]
                sum +=
                        ln(
                                (s - containedInDocuments + 0.5) / (containedInDocuments + 0.5)
                        ) *
                                ((k1 + 1) * hit / (hit + (1 - b + docLength / avgLength * b) * k1))
            }
            return sum
        }
    }
}
