#!/bin/sh
# Usage: <script> NEGATIVE POSITIVE
# Writes POSITIVE from NEGATIVE through the exported curves, with ImageMagick's convert from PATH.
fx=$(cat <<'FX'
