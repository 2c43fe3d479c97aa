/*
 * Stand-in for the JNI binding library AmbiSolverJni of the native ambiguity solver (the real one
 * is a Windows DLL that is not available). AmbiSolver loads it after AmbiSolver.dll; the JNI
 * methods themselves are all in the AmbiSolver stand-in (AmbiSolver.c), so this one is empty.
 */
int ambi_solver_jni_stand_in;
