/*
 * Stand-in for the native GL renderer libtelnoro, which is not part of this project. It draws
 * nothing: it keeps the folder and the size, remembers the pictures handed over (appending each
 * name to <folder>/loaded.txt) and answers as the renderer does: -1 (quit) for pointer 0 held in
 * the bottom-left eighth corner, -2 (wipe) in the bottom-right one, else the bitmask of ids 0..9
 * not yet shown.
 */
#include <jni.h>
#include <stdio.h>

static char folder[4096];
static int width, height, shown;

JNIEXPORT jint JNICALL Java_com_telnoro_SREZRenderer_initGL(JNIEnv *env, jobject self, jstring dir)
{
	const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
	snprintf(folder, sizeof folder, "%s", d);
	(*env)->ReleaseStringUTFChars(env, dir, d);
	shown = 0; /* a new GL context holds no textures */
	return 0;
}

JNIEXPORT void JNICALL Java_com_telnoro_SREZRenderer_resizeGL(JNIEnv *env, jobject self, jint w, jint h)
{
	width = w;
	height = h;
}

JNIEXPORT jint JNICALL Java_com_telnoro_SREZRenderer_renderAll(JNIEnv *env, jobject self,
		jfloat x0, jfloat y0, jfloat x1, jfloat y1, jint tex_mask, jint tex_id, jstring tex_name, jfloat veloY)
{
	if (tex_id > 0) {
		/* tex_id is the picture id + 1 */
		const char *name = tex_name ? (*env)->GetStringUTFChars(env, tex_name, NULL) : NULL;
		char path[4200];
		FILE *f;
		shown |= 1 << (tex_id - 1);
		snprintf(path, sizeof path, "%s/loaded.txt", folder);
		f = fopen(path, "a");
		if (f) {
			fprintf(f, "%s\n", name ? name : "");
			fclose(f);
		}
		printf("RENDERER: TEXTURE #%d %s\n", tex_id - 1, name ? name : "(no name)");
		if (name)
			(*env)->ReleaseStringUTFChars(env, tex_name, name);
	}
	if (veloY != 0)
		printf("RENDERER: FLING %f\n", veloY);
	fflush(stdout);

	/* position 0,0 means no finger */
	if ((x0 != 0 || y0 != 0) && y0 > height * 7 / 8.0f) {
		if (x0 < width / 8.0f)
			return -1;
		if (x0 > width * 7 / 8.0f)
			return -2;
	}
	return 0x3ff & ~shown;
}
