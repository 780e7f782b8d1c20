/*
 * Collects Eddystone instance IDs grouped by namespace into the map that Gson serializes in the
 * shape of the JSON sample above. Namespaces are held in a concurrent map and each set is
 * synchronized, so entries can be added from several threads.
 */
package com.dranotia.android.data.model.request

import com.google.gson.Gson
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

//{
//	"eddystone_uids":{
//		 "MIST-AD": [
//			 "8b00f8030203",
//			 "8b0123456789"
//		 ]
//	}
//}
class SiteSearchRequest {

    /**
     * Gson writes this field under its own name, so the name is the JSON key.
     */
    private val eddystone_uids: MutableMap<String, MutableSet<String>> = ConcurrentHashMap()

    fun getEddystoneUids(): Map<String, Set<String>> {
        return Collections.unmodifiableMap(eddystone_uids)
    }

    fun setEddystoneUids(name: String, instances: HashSet<String>) {
        // Replaces any set already stored under this name.
        eddystone_uids.put(name, Collections.synchronizedSet(instances))
    }

    fun setEddystoneUids(namespace: String, instance: String) {
        val resultSet =
            eddystone_uids.computeIfAbsent(namespace) { Collections.synchronizedSet(HashSet<String>()) }
        synchronized(resultSet) { resultSet.add(instance) }
    }

    fun clone(): SiteSearchRequest {
        val jsonStr = Gson().toJson(this, SiteSearchRequest::class.java)
        val siteSearchRequest = Gson().fromJson(jsonStr, SiteSearchRequest::class.java)
        return siteSearchRequest
    }

    override fun toString(): String {
        return "SiteSearchRequest{" +
                "eddystone_uids=" + this.eddystone_uids +
                '}'
    }
}
