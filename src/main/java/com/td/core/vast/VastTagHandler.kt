/*
 * Lets a parsed object read the tags that the VAST parser routes to it.
 */
package com.td.core.vast

import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

interface VastTagHandler {
    @Throws(IOException::class, XmlPullParserException::class)
    fun parseTag(xmlParser: XmlPullParser, tagName: String)
}
