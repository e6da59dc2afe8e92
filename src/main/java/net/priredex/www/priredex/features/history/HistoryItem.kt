package net.priredex.www.priredex.features.history

import java.io.Serializable

/**
 * Serializable so items can be written with Java object streams; Gson also maps the two fields
 * directly.
 */
class HistoryItem(
        var title: String,
        var date: String) : Serializable {
    // Sobreescrito para que contains(), en el caso de enviar HistoryItem, lo
    // compare bien usando el título como argumento diferenciador
    public override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }

        if (other !is HistoryItem) {
            return false
        }

        // Equality uses only the title, while hashCode also mixes in the date, so two equal items
        // may hash differently.
        return (other.title == title)
    }

    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + date.hashCode()
        return result
    }
}
