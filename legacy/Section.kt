/*
 * Serializable section entry holding a name, an anchor and a type from these constants.
 */
package net.priredex.www.priredex

import java.io.Serializable

class Section(var name: String, var anchor: String, var type: Int): Serializable{
    companion object{
        const val LEVEL1_TYPE = 0
        const val LEVEL2_TYPE = 1
        const val LEVEL3_TYPE = 2
        const val HEADER_TYPE = 10
    }
}
