/*
 * Serializable holder of a language name, URL and title, passable through Bundles.
 */
package net.priredex.www.priredex

import java.io.Serializable

class Langlink(var langname: String, var url: String, var title: String) : Serializable
