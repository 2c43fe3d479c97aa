#!/usr/bin/env bash
# Builds the stand-ins for the native solver and simulator libraries (see the README) into the
# folder that the JNI wrappers load them from: build-natives.sh <JDK include dir> <out dir>.
set -euo pipefail
here=$(dirname "$0")
mkdir -p "$2"
flags=(-O2 -shared -fPIC -I"$1" -I"$1/linux")
gcc "${flags[@]}" -o "$2/AmbiSolver.dll" "$here/AmbiSolver.c" -lm -lpthread
gcc "${flags[@]}" -o "$2/AmbiSolverJni.dll" "$here/AmbiSolverJni.c"
gcc "${flags[@]}" -o "$2/AmbiSolverSim.dll" "$here/AmbiSolverSim.c" -lm
