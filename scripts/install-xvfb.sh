#!/bin/sh
# Installs Debian's xvfb (a virtual X server) so the diagnostics windows can open on a machine without a display.
set -e
command -v Xvfb >/dev/null && command -v xauth >/dev/null && exit 0
SUDO=""
[ "$(id -u)" -eq 0 ] || SUDO=sudo
$SUDO apt-get update -q
$SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends xvfb xauth
