/*
 * Stand-in for the GPU's OpenGL ES 1 (GL10), which Robolectric lacks: it draws nothing and hands
 * out texture names, so that a run can call a renderer itself.
 */
package host;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class FakeGL {
	private int nextTexture = 1;

	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> {
				if (method.getName().equals("glGenTextures")) {
					int[] names = (int[]) args[1];
					for (int i = 0; i < (Integer) args[0]; i++) {
						names[(Integer) args[2] + i] = nextTexture++;
					}
				}
				return method.getReturnType() == int.class ? 0 : null;
			});
}
