/*
 * Stand-in for the JNI part of the native renderer library nb3d (libnb3d), which is not rebuilt:
 * the natives of melvotra.scene3d.nativebuffered.RenderComponent. The real library creates an
 * OpenGL context per surface and makes it current around rendering; this one keeps only the
 * bookkeeping: which surfaces have resources. It checks the
 * requests (context version, pixel format, sharing surface) and draws nothing. NativeManager's native side
 * is the Java stand-in melvotra.io.nativexfer.NativeLib.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

/* the highest OpenGL version the stand-in offers, as NativeLib reports it */
#define MAX_MAJOR 4
#define MAX_MINOR 6

typedef struct {
	int key;
} Surface;

static Surface *s_surfs = NULL;
static int s_count = 0, s_capacity = 0;

static Surface *find(int key) {
	for (int i = 0; i < s_count; ++i) {
		if (s_surfs[i].key == key) return &s_surfs[i];
	}
	return NULL;
}

static void throwNew(JNIEnv *env, const char *cls, const char *msg) {
	jclass c = (*env)->FindClass(env, cls);
	if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

JNIEXPORT jboolean JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_initResources(
		JNIEnv *env, jobject self, jint key, jint shareKey, jint compType, jint multisamples, jint nSurfs,
		jintArray nColorBits, jint nAccumBitPlanes, jintArray nAccumColorBits, jint nDepthBits, jint nStencilBits,
		jint majorVersion, jint minorVersion, jint profile, jboolean forward, jboolean debug, jboolean validateShaders) {
	char msg[160];
	if (find(key) != NULL) return JNI_TRUE;
	if (majorVersion > MAX_MAJOR || (majorVersion == MAX_MAJOR && minorVersion > MAX_MINOR)) {
		snprintf(msg, sizeof msg, "OpenGL %d.%d is not supported: the renderer offers OpenGL %d.%d at most.",
				(int) majorVersion, (int) minorVersion, MAX_MAJOR, MAX_MINOR);
		throwNew(env, "java/lang/Exception", msg);
		return JNI_FALSE;
	}
	if (nSurfs < 1 || nSurfs > 2 || (*env)->GetArrayLength(env, nColorBits) != 4) {
		throwNew(env, "java/lang/Exception", "Unsupported pixel format.");
		return JNI_FALSE;
	}
	if (shareKey != 0 && find(shareKey) == NULL) {
		snprintf(msg, sizeof msg, "Surface %d to share resources with has none.", (int) shareKey);
		throwNew(env, "java/lang/Exception", msg);
		return JNI_FALSE;
	}
	if (s_count == s_capacity) {
		int capacity = s_capacity == 0 ? 8 : 2 * s_capacity;
		Surface *surfs = realloc(s_surfs, capacity * sizeof(Surface));
		if (surfs == NULL) {
			throwNew(env, "java/lang/OutOfMemoryError", "render surfaces");
			return JNI_FALSE;
		}
		s_surfs = surfs;
		s_capacity = capacity;
	}
	s_surfs[s_count].key = key;
	++s_count;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_lock(JNIEnv *env, jobject self, jint key) {
	if (find(key) == NULL) {
		throwNew(env, "java/lang/IllegalStateException", "Render surface has no resources.");
	}
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_unlock(JNIEnv *env, jobject self, jint key) {
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_freeResources(JNIEnv *env, jobject self, jint key) {
	Surface *s = find(key);
	if (s != NULL) *s = s_surfs[--s_count];
}
