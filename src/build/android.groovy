// Runs inside Maven (gmavenplus, phase generate-sources), after dependency resolution.
// 1. unpacks every AAR dependency into target/aar/<group>_<artifact>/
// 2. swaps each AAR artifact for its classes.jar, flagged "on the class path",
//    so kotlinc, javac and surefire all see the AAR classes like ordinary jars
// 3. runs Debian's aapt: app res + every AAR's res -> R.java (app package + AAR packages)
//    and target/resources.ap_ (binary resources for Robolectric)
// 4. writes com/android/tools/test_config.properties for Robolectric
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def base    = project.basedir
def target  = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def classpathHandler = new DefaultArtifactHandler('jar')
classpathHandler.addedToClasspath = true

// aapt (v1, Debian) predates some syntax that newer AARs use: rewrite it in the unpacked copy
def sanitizeRes(File res) {
    if (!res.isDirectory()) return
    res.eachDirMatch(~/values.*/) { d ->
        d.eachFileMatch(~/.*\.xml/) { f ->
            def t = f.getText('UTF-8')
            def n = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            if (n != t) f.setText(n, 'UTF-8')
        }
    }
}

def libRes = []      // res dirs of the AARs, in dependency order
def libPkgs = []     // their R packages
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}")
    def stamp = new File(dir, '.unpacked')
    if (!stamp.isFile() || stamp.text != a.file.path) {
        dir.deleteDir()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().findAll { !it.directory }.each { e ->
                def f = new File(dir, e.name)
                f.parentFile.mkdirs()
                f.withOutputStream { it << z.getInputStream(e) }
            }
        }
        sanitizeRes(new File(dir, 'res'))
        stamp.text = a.file.path
    }
    if (new File(dir, 'libs').isDirectory() && new File(dir, 'libs').list().any { it.endsWith('.jar') })
        log.warn("AAR ${a} has libs/*.jar, which are not on the class path")
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = classpathHandler
    if (a.scope in ['compile', 'runtime', 'provided']) {
        def res = new File(dir, 'res')
        def rtxt = new File(dir, 'R.txt')
        if (res.isDirectory()) libRes << res
        if (rtxt.isFile() && rtxt.length() > 0) {
            libPkgs << (new File(dir, 'AndroidManifest.xml').text =~ /package\s*=\s*"([^"]+)"/)[0][1]
        }
    }
}

def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appRes   = new File(base, 'src/main/res')
def assets   = new File(base, 'src/main/assets')
def rDir     = new File(target, 'generated-sources/r')
def apk      = new File(target, 'resources.ap_')
def inputs = [manifest, appRes, assets] + libRes
// re-run aapt only when an input changed: newest mtime, plus the list of res folders / R packages
long newest = 0
inputs.findAll { it.exists() }.each { d -> if (d.isFile()) newest = Math.max(newest, d.lastModified()) else d.eachFileRecurse { newest = Math.max(newest, it.lastModified()) } }
def signature = new File(target, 'aapt/inputs.txt')
def sig = (libRes*.path + libPkgs + [project.properties['android.framework.res']]).join('\n')
if (!apk.isFile() || apk.lastModified() < newest || !signature.isFile() || signature.text != sig) {
    def aapt = project.properties['aapt.executable'] ?: 'aapt'
    def frameworkRes = project.properties['android.framework.res']
    def run = { List cmd ->
        def p = cmd.execute(); def out = new StringBuilder(); p.consumeProcessOutput(out, out)
        if (p.waitFor() != 0) throw new org.apache.maven.plugin.MojoExecutionException("${cmd[0..1].join(' ')} failed:\n${out}")
        out.toString()
    }
    // Debian's framework-res.apk is API 29; newer AARs use later framework attrs (android:lStar, API 31).
    // Declare every android.R.attr of android-all that framework-res lacks in a small extra "android"
    // package (same ids), and give it to aapt as a second -I.
    def have = (run([aapt, 'dump', 'resources', frameworkRes]) =~ /spec resource 0x0101\p{XDigit}{4} android:attr\/(\w+)/).collect { it[1] } as Set
    def androidAll = project.artifacts.find { it.artifactId == 'android-all' }.file
    def rAttr = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null).loadClass('android.R$attr')
    def extraDir = new File(target, 'aapt/framework-extra')
    extraDir.deleteDir(); new File(extraDir, 'res/values').mkdirs()
    new File(extraDir, 'AndroidManifest.xml').text = '<manifest package="android"/>'
    def attrs = rAttr.fields.findAll { !(it.name in have) && (it.getInt(null) >>> 16) == 0x0101 }.collect { f ->
        "  <attr name=\"${f.name}\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n" +
        "  <public type=\"attr\" name=\"${f.name}\" id=\"0x${Integer.toHexString(f.getInt(null))}\"/>\n" }
    new File(extraDir, 'res/values/attrs.xml').text = "<resources>\n${attrs.join()}</resources>\n"
    def extraApk = new File(target, 'aapt/framework-extra.apk')
    run([aapt, 'package', '-f', '-x', '-M', "${extraDir}/AndroidManifest.xml", '-S', "${extraDir}/res", '-F', extraApk.path])

    rDir.deleteDir(); rDir.mkdirs()
    def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', manifest.path, '-I', frameworkRes, '-I', extraApk.path,
               '-J', rDir.path, '-F', apk.path, '-S', appRes.path]
    libRes.each { cmd += ['-S', it.path] }
    if (assets.isDirectory()) cmd += ['-A', assets.path]
    if (libPkgs) cmd += ['--extra-packages', libPkgs.unique().join(':')]
    log.info("aapt: ${libRes.size()} AAR res folders, R for ${libPkgs.unique().size()} library packages, ${attrs.size()} post-API-29 framework attrs")
    apk.delete()
    run(cmd)
    signature.text = sig
}
project.addCompileSourceRoot(rDir.path)

def props = new File(target, 'test-classes/com/android/tools/test_config.properties')
props.parentFile.mkdirs()
props.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${project.properties['android.rPackage']}
"""
