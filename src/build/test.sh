#!/bin/bash
# Builds the project and runs all tests.
set -e
cd "$(dirname "$0")/../.."
mvn -B test
