#!/bin/bash
# Builds the project and runs all tests; first starts Samba on loopback for the SMB test.
set -e
cd "$(dirname "$0")/../.."
bash src/build/samba.sh
mvn -B test
