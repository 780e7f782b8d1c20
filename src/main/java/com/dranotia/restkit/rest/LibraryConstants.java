/*
 * Base URLs for the cloud environments. RetrofitClient picks one of these per
 * MSTAPICalls.Environment, and the relative paths in RetrofitInterface are resolved against it.
 */
package com.dranotia.restkit.rest;

class LibraryConstants {
    /**
     * Each URL ends with "/api/v1/", and the trailing slash matters: Retrofit rejects a base URL
     * that does not end in '/', and relative paths such as "login" are appended after it.
     */
    static final String PRODUCTION_URL = "https://api.cloud.example/api/v1/";
    static final String STAGING_URL = "https://api.cloudstage.example/api/v1/";
    static final String EU_URL = "https://api.eu.cloud.example/api/v1/";
    static final String GCP_PRODUCTION_URL = "https://api.gc1.cloud.example/api/v1/";
    static final String GCP_STAGING_URL = "https://api.gc1.cloudstage.example/api/v1/";
    static final String AWS_EAST_URL = "https://api.ac2.cloud.example/api/v1/";
    static final String GCP_CANADA_URL = "https://api.gc2.cloud.example/api/v1/";
    static final String AWS_GOV_URL = "https://api.us.cloudgov.example/api/v1/";
    static final String AWS_GOV_STAG_URL = "https://api.staging.cloudgov.example/api/v1/";
    static final String PROD_AU_URL = "https://api.ac5.cloud.example/api/v1/";
    static final String CANARY_AWS_US_URL = "https://api.ac99.cloud.example/api/v1/";
    static final String PRODUCTION_GCP_UK_URL = "https://api.gc3.cloud.example/api/v1/";
    static final String PRODUCTION_AWS_UAE_URL = "https://api.ac6.cloud.example/api/v1/";
    static final String AZURE_URL = "https://api.azure.cloudstage-net.example/api/v1/";
}
