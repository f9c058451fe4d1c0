/*
 * Holds the appId and the GDPR, COPPA and CCPA flags passed to TDSDK.init, built only through
 * Builder, which copies its current values at build time so later builder changes do not reach an
 * existing config.
 */
package com.td.core

/**
 * 公共初始化配置的实体类
 */
public class TDConfig private constructor(builder: Builder) {

    // 开发者应用id
    public val appId: Int = builder.appId

    // 开发者设置的gdpr开关
    public var GDPR: Boolean = builder.GDPR
        private set

    // 开发者设置的coppa开关
    public var COPPA: Boolean = builder.COPPA
        private set

    // 开发者设置的ccpa开关
    public var CCPA: Boolean = builder.CCPA
        private set


    public class Builder {

        /**
         * The -1 default makes TDSDK.init fail with APP_ID_IS_EMPTY unless setAppId is called.
         */
        var appId = -1
            private set
        /**
         * All three privacy flags default to true.
         */
        var GDPR = true
            private set
        var COPPA = true
            private set
        var CCPA = true
            private set


        fun setAppId(appId: Int): Builder {
            this.appId = appId
            return this
        }

        fun setGDPR(gdpr: Boolean): Builder {
            this.GDPR = gdpr
            return this
        }

        fun setCOPPA(isChild: Boolean): Builder {
            this.COPPA = isChild
            return this
        }

        fun setCCPA(optOut: Boolean): Builder {
            this.CCPA = optOut
            return this
        }


        fun build(): TDConfig {
            return TDConfig(this)
        }
    }
}
