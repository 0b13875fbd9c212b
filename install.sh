#!/bin/sh
# Installs the native tools the Maven build calls (run as root; apt only).
#   aapt                  -> /usr/bin/aapt, Android 10 era aapt v1 (generates R.java and the resource .ap_)
#   android-framework-res -> /usr/share/android-framework-res/framework-res.apk, API 29 (aapt -I)
#   unzip                 -> /usr/bin/unzip (antrun unpacks each AAR into its own folder)
#   npm                   -> brings the tools page's jquery, angular and bootstrap-sass at build time
set -eu
if command -v aapt >/dev/null 2>&1 && command -v unzip >/dev/null 2>&1 && command -v npm >/dev/null 2>&1 \
   && [ -f /usr/share/android-framework-res/framework-res.apk ]; then
  exit 0
fi
export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q --no-install-recommends aapt android-framework-res unzip
command -v npm >/dev/null 2>&1 || apt-get install -y -q --no-install-recommends npm
