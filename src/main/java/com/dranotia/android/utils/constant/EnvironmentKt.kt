/*
 * Maps each Environment to its REST host, websocket host, message topic, raw certificate resource
 * and one-letter token code. Each mapping is an exhaustive when with no else branch, so adding an
 * Environment constant stops compilation until every function gains a branch. The URL functions
 * build on the host functions, and Utility.getEnvironment inverts initialChar to parse a token.
 * The generic findBy performs the same kind of reverse lookup for any enum and mapping, returning
 * the first constant in declaration order.
 */
@file:JvmName("EnvironmentKt")

package com.dranotia.android.utils.constant

import com.dranotia.android.R

fun Environment.restHost(): String {
  return when (this) {
    Environment.PRODUCTION_AWS -> "api.cloud-one.example"
    Environment.PRODUCTION_AWS_EAST -> "api.ac2.cloud-one.example"
    Environment.PRODUCTION_AWS_GOV -> "api.us.cloud-gov.example"
    Environment.PRODUCTION_AWS_EU -> "api.eu.cloud-one.example"
    Environment.PRODUCTION_AWS_AU -> "api.ac5.cloud-one.example"
    Environment.PRODUCTION_GCP -> "api.gc1.cloud-one.example"
    Environment.PRODUCTION_GCP_CANADA -> "api.gc2.cloud-one.example"
    Environment.STAGING_AWS -> "api.cloud-staging.example"
    Environment.STAGING_GCP -> "api.gc1.cloud-staging.example"
    Environment.STAGING_AWS_GOV -> "api.staging.cloud-gov.example"
    Environment.CANARY_AWS_US -> "api.ac99.cloud-one.example"
    Environment.PRODUCTION_GCP_UK -> "api.gc3.cloud-one.example"
    Environment.PRODUCTION_AWS_UAE -> "api.ac6.cloud-one.example"
  }
}

fun Environment.restURL(): String {
  return "https://${this.restHost()}"
}

fun Environment.initialChar(): Char {
  // Letters must stay unique, because getEnvironment returns the first match. Case separates
  // related pairs: 'G' and 'g', 'F' and 'f', 'C' and 'c' each map to different environments.
  return when (this) {
    Environment.PRODUCTION_AWS -> 'P'
    Environment.PRODUCTION_AWS_EAST -> 'M'
    Environment.PRODUCTION_AWS_GOV -> 'F'
    Environment.PRODUCTION_AWS_EU -> 'E'
    Environment.PRODUCTION_AWS_AU -> 'A'
    Environment.PRODUCTION_GCP -> 'G'
    Environment.PRODUCTION_GCP_CANADA -> 'C'
    Environment.STAGING_AWS -> 'S'
    Environment.STAGING_GCP -> 'g'
    Environment.STAGING_AWS_GOV -> 'f'
    Environment.CANARY_AWS_US -> 'c'
    Environment.PRODUCTION_GCP_UK -> 'U'
    Environment.PRODUCTION_AWS_UAE -> 'Y'
  }
}

fun Environment.websocketHost(): String {
  return when (this) {
    Environment.PRODUCTION_AWS ->
      "client-terminator.cloud-net.example"
    Environment.PRODUCTION_AWS_EAST ->
      "client-terminator.ac2.cloud-one.example"
    Environment.PRODUCTION_AWS_GOV ->
      "client-terminator.us.cloud-gov.example"
    Environment.PRODUCTION_AWS_EU ->
      "client-terminator.eu.cloud-one.example"
    Environment.PRODUCTION_AWS_AU ->
      "client-terminator.ac5.cloud-one.example"
    Environment.PRODUCTION_GCP ->
      "client-terminator.gc1.cloud-one.example"
    Environment.PRODUCTION_GCP_CANADA ->
      "client-terminator.gc2.cloud-one.example"
    Environment.STAGING_AWS ->
      "client-terminator-staging.cloud-net.example"
    Environment.STAGING_GCP ->
      "client-terminator.gc1.cloud-staging.example"
    Environment.STAGING_AWS_GOV ->
      "client-terminator.staging.cloud-gov.example"
    Environment.CANARY_AWS_US ->
      "client-terminator.ac99.cloud-one.example"
    Environment.PRODUCTION_GCP_UK ->
      "client-terminator.gc3.cloud-one.example"
    Environment.PRODUCTION_AWS_UAE ->
      "client-terminator.ac6.cloud-one.example"
  }
}

fun Environment.websocketURL(): String {
  // The port is fixed at 443 and the path is "/ws".
  return "wss://${this.websocketHost()}:443/ws"
}

fun Environment.topic(): String {
  // Topics are not one-to-one: both production entries on the first line share a topic, and so do
  // both staging entries. A reverse lookup by topic therefore returns the first of each pair in
  // declaration order.
  return when (this) {
    Environment.PRODUCTION_AWS, Environment.PRODUCTION_GCP -> "mobile-client-production"
    Environment.PRODUCTION_AWS_EAST -> "mobile-client-use1prod2"
    Environment.PRODUCTION_AWS_GOV -> "mobile-client-usge1prod4"
    Environment.PRODUCTION_AWS_EU -> "mobile-client-eu"
    Environment.PRODUCTION_AWS_AU -> "mobile-client-apse2prod5"
    Environment.PRODUCTION_GCP_CANADA -> "mobile-client-nane1prod1"
    Environment.STAGING_AWS, Environment.STAGING_GCP -> "mobile-client-staging"
    Environment.STAGING_AWS_GOV -> "mobile-client-usgw1staging"
    Environment.CANARY_AWS_US -> "mobile-client-use2canary99"
    Environment.PRODUCTION_GCP_UK -> "mobile-client-euwe1prod3"
    Environment.PRODUCTION_AWS_UAE -> "mobile-client-mec1prod6"
  }
}

fun Environment.certificate(): Int {
  // Returns the generated Android raw resource id. Each environment has its own id.
  return when (this) {
    Environment.PRODUCTION_AWS -> R.raw.production_aws
    Environment.PRODUCTION_AWS_EAST -> R.raw.production_aws_east
    Environment.PRODUCTION_AWS_GOV -> R.raw.production_aws_gov
    Environment.PRODUCTION_AWS_EU -> R.raw.production_aws_eu
    Environment.PRODUCTION_AWS_AU -> R.raw.production_aws_au
    Environment.PRODUCTION_GCP -> R.raw.production_gcp
    Environment.PRODUCTION_GCP_CANADA -> R.raw.production_gcp_canada
    Environment.STAGING_AWS -> R.raw.staging_aws
    Environment.STAGING_GCP -> R.raw.staging_gcp
    Environment.STAGING_AWS_GOV -> R.raw.staging_aws_gov
    Environment.CANARY_AWS_US -> R.raw.canary_aws_us
    Environment.PRODUCTION_GCP_UK -> R.raw.production_gcp_uk
    Environment.PRODUCTION_AWS_UAE -> R.raw.production_aws_uae
  }
}

// Finds the first enum constant whose mapped value equals the given value
inline fun <reified E : Enum<E>, V> ((E) -> V).findBy(value: V): E? =
  enumValues<E>().firstOrNull { this(it) == value }
