/*
 * Lists the deployment environments; the extension functions in EnvironmentKt give each constant
 * its hosts, topic, certificate and token letter.
 */
package com.dranotia.android.utils.constant

enum class Environment {
  PRODUCTION_AWS,
  PRODUCTION_AWS_EAST,
  PRODUCTION_AWS_GOV,
  PRODUCTION_AWS_EU,
  PRODUCTION_AWS_AU,
  PRODUCTION_GCP,
  PRODUCTION_GCP_CANADA,
  STAGING_AWS,
  STAGING_GCP,
  STAGING_AWS_GOV,
  CANARY_AWS_US,
  PRODUCTION_GCP_UK,
  PRODUCTION_AWS_UAE;
}
