/*
 * Holds the string constants that the VAST parser and player compare against: the XML element
 * names read by the pull parser and the event names used by tracking URLs.
 */
package com.td.core.vast

object VastConstants {

    /**
     * Element names are case-sensitive and match the XML exactly. VastDocument.parseDocument
     * switches on LINEAR, COMPANIONADS and ICON to open and close nested handlers, and
     * VastDocument.parseTag reads the AdTitle, Description, Impression and Error text.
     */
    object VastTags {
        /**
         * This is the root element; VastDocument.parseTag stores its first attribute, whatever its
         * name, as the version.
         */
        const val VAST = "VAST"
        const val AD = "Ad"
        const val INLINE = "InLine"
        const val COMPANIONADS = "CompanionAds"
        const val COMPANION = "Companion"
        const val CREATIVES = "Creatives"
        const val CREATIVE = "Creative"
        const val LINEAR = "Linear"
        const val ADTITLE = "AdTitle"
        const val DURATION = "Duration"
        const val MEDIAFILES = "MediaFiles"
        const val MEDIAFILE = "MediaFile"
        const val VIDEOCLICKS = "VideoClicks"
        const val CLICKTHROUGH = "ClickThrough"
        const val CLICKTRACKING = "ClickTracking"
        const val COMPANIONCLICKTHROUGH = "CompanionClickThrough"
        const val COMPANIONCLICKTRACKING = "CompanionClickTracking"
        /**
         * Impression can occur more than once, and VastDocument appends each one's text to
         * impressionTrackings.
         */
        const val IMPRESSION = "Impression"
        const val ICONS = "Icons"
        const val ICON = "Icon"
        const val STATICRESOURCE = "StaticResource"
        const val HTMLRESOURCE = "HTMLResource"
        const val IFRAMERESOURCE = "IFrameResource"
        const val ICONCLICKTHROUGH = "IconClickThrough"
        const val ICONVIEWTRACKING = "IconViewTracking"
        const val ICONCLICKTRACKING = "IconClickTracking"
        const val TRACKINGEVENTS = "TrackingEvents"
        const val TRACKING = "Tracking"
        const val ERROR = "Error"
        const val DESCRIPTION = "Description"
    }


    /**
     * These are the values expected in the event attribute of Tracking elements; each is a
     * lowercase-initial string compared exactly as written.
     */
    object VastTrackingEvents {
        /**
         * Playback completed
         */
        const val COMPLETE = "complete"

        /**
         * Begin play
         */
        const val START = "start"

        /**
         * 首点上报
         */
        const val CREATIVEVIEW = "creativeView"

        /**
         * Progress to 1/4
         */
        const val FIRSTQUARTILE = "firstQuartile"

        /**
         * Progress to 3/4
         */
        const val THIRDQUARTILE = "thirdQuartile"

        /**
         * 半点
         */
        const val MIDPOINT = "midpoint"

        /**
         * Send when close Linear player
         */
        const val CLOSELINEAR = "closeLinear"

        /**
         * Skip triggered
         */
        const val SKIP = "skip"

        /**
         * Play to pause
         */
        const val PAUSE = "pause"

        /**
         * Pause to play
         */
        const val RESUME = "resume"

        /**
         * Playback progress
         */
        const val PROGRESS = "progress"

        /**
         * Mute is triggered
         */
        const val MUTE = "mute"

        /**
         * Unmute triggered
         */
        const val UNMUTE = "unmute"

    }

}
