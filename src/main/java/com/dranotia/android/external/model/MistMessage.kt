/*
 * An empty class with no members, state or behavior.
 */
package com.dranotia.android.external.model

class MistMessage
