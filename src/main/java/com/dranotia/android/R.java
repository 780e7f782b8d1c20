package com.dranotia.android;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int mist_sdk_version = 2131951865;
    }

    public static final class raw {
        private raw() {
        }

        public static final int canary_aws_us = 2131886101;
        public static final int production_aws = 2131886109;
        public static final int production_aws_au = 2131886110;
        public static final int production_aws_east = 2131886111;
        public static final int production_aws_eu = 2131886112;
        public static final int production_aws_gov = 2131886113;
        public static final int production_aws_uae = 2131886114;
        public static final int production_gcp = 2131886115;
        public static final int production_gcp_canada = 2131886116;
        public static final int production_gcp_uk = 2131886117;
        public static final int staging_aws = 2131886119;
        public static final int staging_aws_gov = 2131886120;
        public static final int staging_gcp = 2131886121;
    }
}
