/*
 * Runs as a Java agent that, when started before main through premain, keeps the Instrumentation
 * and appends each .jar or .zip file found in lib/db under the working directory to the system
 * class loader search path, logging each one. When attached to a running JVM through agentmain, it
 * instead registers a transformer that only prints class names. addJarFiles reads the static
 * instrumentation field, so that field must be set first.
 */
import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.logging.Logger;

public class TableGoAgent {
    private static final Logger logger = Logger.getLogger(TableGoAgent.class.getName());
    /**
     * Resolved once when the class loads, so a working directory of /app gives /app/lib/db.
     */
    private static final String JAR_DIR = System.getProperty("user.dir") + File.separator
            + "lib" + File.separator + "db";
    public static Instrumentation instrumentation;

    public static void premain(String agentOps, Instrumentation inst) {
        // Must come before addJarFiles, which calls methods on this field.
        instrumentation = inst;
        logger.info("动态加载数据库Jar包开始……");
        addJarFiles();
        logger.info("动态加载数据库Jar包结束……");
    }

    public static void agentmain(String agentOps, Instrumentation inst) {
        instrumentation = inst;
        // The true flag also lets retransformed classes pass through this transformer.
        instrumentation.addTransformer(new DefineTransformer(), true);
    }

    static class DefineTransformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader,
                                String className,
                                Class<?> classBeingRedefined,
                                ProtectionDomain protectionDomain,
                                byte[] classfileBuffer)
                throws IllegalClassFormatException {

            System.out.println("SufMainAgent transform Class: " + className);
            // Returning the buffer it was given leaves each class unchanged.
            return classfileBuffer;
        }
    }

    /**
     * 将数据库驱动包添加到JVM搜索路径下
     */
    private static void addJarFiles() {
        List<JarFile> jarFileList = getJarFileList(JAR_DIR);
        // A null result means the directory is missing or unreadable, and nothing is appended.
        if (jarFileList != null && !jarFileList.isEmpty()) {
            for (JarFile jarFile : jarFileList) {
                instrumentation.appendToSystemClassLoaderSearch(jarFile);
                logger.info("动态加载Jar包：" + jarFile.getName());
            }
        }
    }

    /**
     * 加载目录下的JAR包
     *
     * @param jarDir 数据库驱动Jar包路径
     * @return JarFile Jar文件列表
     */
    private static List<JarFile> getJarFileList(String jarDir) {
        File libDir = new File(jarDir);
        if (!libDir.exists() || !libDir.isDirectory()) {
            // Gives null rather than an empty list, so the caller must check for both.
            return null;
        }
        List<JarFile> jarFileList = new ArrayList<>();
        File[] files = libDir.listFiles();
        // listFiles returns null if the directory cannot be read.
        if (files == null) {
            return null;
        }
        for (File file : files) {
            // Matching is on a case-sensitive name suffix, so Driver.JAR is skipped.
            if (file.getAbsolutePath().endsWith(".jar") || file.getAbsolutePath().endsWith(".zip"))
                try {
                    jarFileList.add(new JarFile(file));
                } catch (IOException e) {
                    // A file that fails to open is logged and skipped, and the loop goes on with
                    // the rest.
                    logger.severe(e.getMessage());
                }
        }
        return jarFileList;
    }


}
