/*
 * Resolves a class to a variant whose name is the given class name plus a suffix read from
 * application metadata, falling back to the given class when that name does not load. The resolved
 * class is then either wrapped in an Intent or constructed reflectively. instantiate picks the
 * first public constructor whose parameter count and types accept the runtime classes of the given
 * arguments.
 */
package hk.teldato.samico.model;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Constructor;

public class ClassExtensionUtil {

	private static final String KEY_CLASSEXTENSION = "hk.teldato.classextension";

	public static Class getClass (final Class clazz) {
		Class extendedClazz = clazz;
		// With no metadata suffix the name is unchanged, so forName loads the same class again.
		final String extendedClazzName = clazz.getName()
				+ ClassExtensionUtil.getClassExtension();
		try {
			extendedClazz = Class.forName(extendedClazzName);
		} 
		catch (final ClassNotFoundException ex) {
			ex.printStackTrace();
		}
		return extendedClazz;
	}
	
	public static <T> T instantiate (final Class<T> clazz, final Object... args  ) throws Exception {
		final Class extendedClazz =  getClass(clazz);
		Class<?> params[] = null;
		Class<?> constParams[] = null;
		for ( final Constructor<?> constructor : extendedClazz.getConstructors()  ) {
			constParams = constructor.getParameterTypes();
			if  ( args != null ) {
				if ( args.length != constParams.length) {
					continue;
				}
				params = new Class[args.length];
				boolean paramTypeMissmatch = false;
				for ( int i=0; i< args.length; i++) {
					// Matching uses each argument's runtime class, so a null argument throws here,
					// and a boxed value never matches a primitive parameter such as int.
					params[i]= args[i].getClass();
					final Class  argClazz = params[i];
					final Class constParamClazz = constParams[i];
					if ( argClazz != constParamClazz && !constParamClazz.isAssignableFrom(argClazz)){
						paramTypeMissmatch = true;
						break;
					}
				}
				if (paramTypeMissmatch) {
					continue;
				}
			}
			else if (constParams.length != 0) {
				// without arguments only a leading no-arg constructor is accepted
				break;
			}
				return (T) constructor.newInstance(args);
			
		}
		// Reached when no constructor matched, or when args is null and the first constructor
		// examined takes parameters.
		throw new IllegalAccessException(
				"Constructor with given arguments not found - class: "
						+ clazz.getName());
	}	
	public static Intent createIntent (final Context context, final Class clazz) {
		final Class intentClass = ClassExtensionUtil.getClass(clazz);
		return new Intent (context, intentClass);
	}

	public static String getClassExtension() {
		String classExtension = Model.getMetaData().getString(ClassExtensionUtil.KEY_CLASSEXTENSION);
		if ( classExtension == null ) {
			classExtension = "";
		}
		return classExtension;
	}
}
