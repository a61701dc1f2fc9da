/*
 * Stand-in for libstlport_shared, the old Android NDK's C++ runtime that the real FMOD library needs.
 * Neither the wrapper nor the FMOD stand-in uses C++, so the library is empty: it is here only so that
 * MainActivity's System.loadLibrary("stlport_shared") succeeds.
 */
