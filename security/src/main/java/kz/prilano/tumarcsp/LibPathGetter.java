/*
 * Works out which native provider library file to load. A non-null name is returned as is.
 * Otherwise JVM system properties choose the case: Android runtimes get a bare library name, then
 * a non-blank 32- or 64-bit override property matching the JVM bitness, then fixed per-OS
 * locations, probing the file system where there are several candidates. Errors, including an
 * unsupported OS or a 32-bit JVM on HP-UX, AIX or Solaris, are printed and give a null result.
 */
package kz.prilano.tumarcsp;

import java.io.File;

public class LibPathGetter {

	/**
	 * True only for a non-null name of an existing file that is not a directory.
	 */
	private static boolean isFileExists(String fileName) {
		if (fileName == null)
			return false;
		File f = new File(fileName);
		if(f.exists() && !f.isDirectory()) { 
		   return true;
		}
		
		return false;
	}
	
	
	@SuppressWarnings("deprecation")
	public static String getLibPath(String name)
	{
		if (name != null)
			return name;
		
		String path = null;
		try {
			String osName = System.getProperty("os.name");
			// Bitness of the JVM. When absent it becomes "UNKNOWN", which fails every "32" test,
			// so Linux and Windows take their 64-bit paths and the 32-bit rejections on the other
			// Unix systems are skipped.
			String sunArchDataModel = System.getProperty("sun.arch.data.model");

			sunArchDataModel = sunArchDataModel == null ? "UNKNOWN" : sunArchDataModel;
			// Upper-cased so the contains() tests ignore case, e.g. "Windows 10" becomes "WINDOWS
			// 10" and matches "WIN".
			osName = osName == null ? "UNKNOWN" : osName.toUpperCase();

			String libraryPath32 = System.getProperty("tumarcsp.32.library.path");
			String libraryPath64 = System.getProperty("tumarcsp.64.library.path");

			String javaVendorUrl = System.getProperty("java.vendor.url");
			javaVendorUrl = javaVendorUrl == null ? "UNKNOWN" : javaVendorUrl.toUpperCase();
			String javaVmName = System.getProperty("java.vm.name");
			javaVmName = javaVmName == null ? "UNKNOWN" : javaVmName.toUpperCase();
			String javaVmVendor = System.getProperty("java.vm.vendor");
			javaVmVendor = javaVmVendor == null ? "UNKNOWN" : javaVmVendor.toUpperCase();
			String javaVendor = System.getProperty("java.vendor");
			javaVendor = javaVendor == null ? "UNKNOWN" : javaVendor.toUpperCase();
			String javaRuntimeName = System.getProperty("java.runtime.name");
			javaRuntimeName = javaRuntimeName == null ? "UNKNOWN" : javaRuntimeName.toUpperCase();

			// Android is detected when any of five vendor or runtime properties contains
			// "ANDROID". It is checked before the override properties and yields the library name
			// constant rather than a file path.
			if (javaVendorUrl.contains("ANDROID") || javaVmName.contains("ANDROID")
					|| javaVmVendor.contains("ANDROID") || javaVendor.contains("ANDROID")
					|| javaRuntimeName.contains("ANDROID")) {
				if (name == null) {
					path = LibraryWrapper.LIBRARY_NAME;
				} else {
					path = name;
				}

			// если задан путь к 32х битной библиотеке
			}else if(libraryPath32 != null && libraryPath32.trim().length() > 0 && sunArchDataModel.equals("32")) {
				path = libraryPath32;
			}else if(libraryPath64 != null && libraryPath64.trim().length() > 0 && sunArchDataModel.equals("64")) {
				path = libraryPath64;
			}else if (osName.contains("LINUX")) {
				if(sunArchDataModel.equals("32"))
					path = "/lib/libcptumar_r.so.4.0";
				else		
					path = "/lib64/libcptumar_r.so.4.0";
			} else if (osName.contains("MAC OS")) {
				// Candidates are tried in order: system-wide, the current user's Library folder
				// built from user.name, then /usr/lib. The first existing file wins; if none
				// exists, path stays null.
				for(String _path : new String[] { "/Library/TumarCSP/lib/libcptumar_r.4.0.dylib",
						String.format("/Users/%s/Library/TumarCSP/lib/libcptumar_r.4.0.dylib", System.getProperty("user.name")),
						"/usr/lib/libcptumar_r.4.0.dylib" }) {
					if (isFileExists(_path)) {
						path = _path;
						break;
					}
				}
			} else if (osName.contains("HP-UX")) {
				if(sunArchDataModel.equals("32"))
					throw new Exception("32 bit library is not supported in HP-UX system");
				path = "/usr/lib/libcptumar.4.0_r.sl";

			} else if (osName.contains("AIX")) {
				if(sunArchDataModel.equals("32"))
					throw new Exception("32 bit library is not supported in AIX system");
				path = "/lib/libcptumar_r.so.4.0";
			} else if (osName.contains("SOLARIS") || osName.contains("SUNOS")) {
				if(sunArchDataModel.equals("32"))
					throw new Exception("32 bit library is not supported in SOLARIS, SUNOS systems");
				path = "/lib/libcptumar_r.so.4.0";
			} else if (osName.contains("WIN")) {
				// Tries the regular install folder first and, only when that file is missing, the
				// HSM folder. The second result is returned whether or not it exists.
				path = getWinLibPath(sunArchDataModel, false);
				// в случае, есди такой файл не существует
				if(!isFileExists(path))
					// берем из папки TumarHSM
					path = getWinLibPath(sunArchDataModel, true);
			} else {
				throw new Exception(osName + " is not supported");
			}			
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return path;		
	}
	
	/**
	 * Joins %ProgramFiles% with a relative lib (32-bit) or lib64 path. If no file exists there, it
	 * uses %ProgramFiles(x86)% with the same relative path without probing it. If ProgramFiles is
	 * unset, the result is null even when the x86 variable is set.
	 */
	private static String getWinLibPath(String sunArchDataModel, boolean isHsmVersion) {
		String path = null;
		String programFilesPath = System.getenv("ProgramFiles");
		String programFilesX86Path = System.getenv("ProgramFiles(x86)");
		
		String tumarName = isHsmVersion? "TumarHSM" : "TumarCSP";
		
		if (sunArchDataModel.equals("32")) {
			String cpTumarPath32 = "\\GammaTech\\" +  tumarName + "\\lib\\cptumar.dll";
			if(programFilesPath != null) {
				if(isFileExists(programFilesPath + cpTumarPath32)) {
					path = programFilesPath + cpTumarPath32;
				} else {
					if(programFilesX86Path != null) {
						path = programFilesX86Path + cpTumarPath32;
					}	
				}
			}
		}
		else {
			String cpTumarPath64 = "\\GammaTech\\" +  tumarName + "\\lib64\\cptumar.dll";
			
			if(programFilesPath != null) {
				if(isFileExists(programFilesPath + cpTumarPath64)) {
					path = programFilesPath + cpTumarPath64;
				} else {
					if(programFilesX86Path != null) {
						path = programFilesX86Path + cpTumarPath64;
					}
				}
			}
		}
		
		return path;
	}
}
