/*
 * Serializable language link holding a language name, URL and title.
 */
package net.priredex.www.priredex.core

import java.io.Serializable

class Langlink(var langname: String, var url: String, var title: String) : Serializable
