#!/bin/sh
# Lays out on this machine the device's commands and folders that the service uses: the logcat
# stand-in, /system/bin/sh as the machine's shell, and the panic report and log buffer folders.
set -e
mkdir -p /system/bin /data/panicreports /data/logcat
cp "$(dirname "$0")/system/bin/logcat" /system/bin/logcat
chmod +x /system/bin/logcat
ln -sf /bin/sh /system/bin/sh
