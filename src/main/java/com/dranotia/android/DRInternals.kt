/*
 * Gson root wrapping a Config under the "Config" key, defaulting to empty.
 */
package com.dranotia.android

import com.google.gson.annotations.SerializedName

class DRInternals (
	@SerializedName("Config") var Config : Config? = Config()
)
