#!/bin/sh
set -e
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] && exit 0
S=; [ "$(id -u)" = 0 ] || S=sudo
$S apt-get update
$S apt-get install -y aapt android-framework-res unzip
