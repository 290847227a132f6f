// Android build steps, run by gmavenplus in generate-sources (after Maven resolved the pom's dependencies):
// 1. resolve DEPS, unpack the AARs to target/aar and put their classes.jar (+ libs/*.jar) on the class paths
// 2. aapt (v1) links src/main/res + the non-test AARs' res -> target/aapt/resources.ap_ + the libraries' R classes
//    (the app's R.java is checked in, res/values/public.xml pins its ids)
// 3. write Robolectric's test_config.properties
import org.apache.maven.RepositoryUtils
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

// Flat closure (Maven can't resolve the Gradle-made androidx POMs) of compose-bom 2024.12.01 (material3),
// activity-compose 1.9.3, lifecycle-runtime-compose 2.8.7, core 1.13.1, coil-compose/-svg 2.7.0, coroutines-android
// 1.8.1, play-services-tasks 18.4.1 (+ basement without its unused fragment dep), test: ui-test-junit4; resolved
// Gradle-style (highest version wins, KMP modules as their -android/-jvm artifact). group:artifact[:aar]:version, a{,-x} = a a-x
def DEPS = [compile: '''
androidx.activity:activity{,-compose,-ktx}:aar:1.9.3
androidx.annotation:annotation-experimental:aar:1.4.1
androidx.annotation:annotation-jvm:1.8.1
androidx.appcompat:appcompat-resources:aar:1.6.1
androidx.arch.core:core-common:2.2.0
androidx.arch.core:core-runtime:aar:2.2.0
androidx.autofill:autofill:aar:1.0.0
androidx.collection:collection-{jvm,ktx}:1.4.4
androidx.compose.animation:animation{,-core}-android:aar:1.7.6
androidx.compose.foundation:foundation{,-layout}-android:aar:1.7.6
androidx.compose.material:material-{icons-core,ripple}-android:aar:1.7.6
androidx.compose.material3:material3-android:aar:1.3.1
androidx.compose.runtime:runtime{,-saveable}-android:aar:1.7.6
androidx.compose.ui:ui{,-geometry,-graphics,-text,-unit,-util}-android:aar:1.7.6
androidx.concurrent:concurrent-futures:1.1.0
androidx.core:core{,-ktx}:aar:1.13.1
androidx.customview:customview-poolingcontainer:aar:1.0.0
androidx.emoji2:emoji2:aar:1.3.0
androidx.exifinterface:exifinterface:aar:1.3.7
androidx.graphics:graphics-path:aar:1.0.1
androidx.interpolator:interpolator:aar:1.0.0
androidx.lifecycle:lifecycle-common-{java8,jvm}:2.8.7
androidx.lifecycle:lifecycle-{livedata-core,process,runtime-android,runtime-compose-android,runtime-ktx-android,viewmodel-android,viewmodel-ktx,viewmodel-savedstate}:aar:2.8.7
androidx.profileinstaller:profileinstaller:aar:1.3.1
androidx.savedstate:savedstate{,-ktx}:aar:1.2.1
androidx.startup:startup-runtime:aar:1.1.1
androidx.tracing:tracing:aar:1.0.0
androidx.vectordrawable:vectordrawable{,-animated}:aar:1.1.0
androidx.versionedparcelable:versionedparcelable:aar:1.1.1
com.caverock:androidsvg-aar:aar:1.4
com.google.accompanist:accompanist-drawablepainter:aar:0.32.0
com.google.android.gms:play-services-basement:aar:18.10.0
com.google.android.gms:play-services-tasks:aar:18.4.1
com.google.guava:listenablefuture:1.0
com.squareup.okhttp3:okhttp:4.12.0
com.squareup.okio:okio-jvm:3.9.0
io.coil-kt:coil{,-base,-compose,-compose-base,-svg}:aar:2.7.0
org.jetbrains:annotations:23.0.0
org.jetbrains.kotlin:kotlin-stdlib:2.1.0
org.jetbrains.kotlinx:atomicfu-jvm:0.17.0
org.jetbrains.kotlinx:kotlinx-coroutines-{android,core-jvm}:1.8.1
''', test: '''
androidx.compose.ui:ui-test{,-junit4}-android:aar:1.7.6
androidx.test:{core,runner}:aar:1.5.0
androidx.test:annotation:aar:1.0.1
androidx.test.ext:junit:aar:1.1.5
androidx.test.services:storage:aar:1.4.2
androidx.test.espresso:espresso-core:aar:3.5.0
org.hamcrest:hamcrest-library:1.3
org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.8.1
''']

def AAPT = '/usr/bin/aapt', FW = '/usr/share/android-framework-res/framework-res.apk'
def run = { List cmd ->
    def p = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor()) throw new IllegalStateException("${cmd.join(' ')} failed:\n$out")
    out
}
if (!new File(AAPT).exists() || !new File(FW).exists() || !new File('/usr/bin/tesseract').exists()) {
    def install = ['apt-get', 'install', '-y', '--no-install-recommends', 'aapt', 'android-framework-res', 'tesseract-ocr', 'tesseract-ocr-eng']
    try { run(install) } catch (e) { run(['apt-get', 'update']); run(install) }
}
def base = project.basedir, target = project.build.directory, gen = new File(target, 'generated-sources/aapt')
["$base/stubs/mlkit", gen].each { project.addCompileSourceRoot("$it") }
["$base/src/test/kotlin", "$base/stubs/server"].each { project.addTestCompileSourceRoot("$it") }

// 1.
def jar = new DefaultArtifactHandler('jar')
jar.addedToClasspath = true
def key = { "$it.groupId:$it.artifactId" as String }
def arts = project.artifacts.collectEntries { [key(it), it] } // robolectric & co; DEPS win
DEPS.each { scope, list ->
    def reqs = list.split().collectMany { c ->
        def m = c =~ /(.*)\{(.*)}(.*)/
        m ? m[0][2].split(',', -1).collect { m[0][1] + it + m[0][3] } : [c]
    }.collect { new ArtifactRequest(new org.eclipse.aether.artifact.DefaultArtifact(it), project.remoteProjectRepositories, null) }
    session.container.lookup(RepositorySystem).resolveArtifacts(session.repositorySession, reqs)*.artifact.each {
        arts[key(it)] = RepositoryUtils.toArtifact(it).tap { it.scope = scope; it.artifactHandler = jar }
    }
}
List res = [], pkgs = []
arts.values().findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/$a.groupId/$a.artifactId-$a.version")
    if (!dir.exists()) {
        def tmp = new File("$dir~")
        tmp.deleteDir()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().findAll { !it.directory }.each { e ->
                def f = new File(tmp, e.name)
                f.parentFile.mkdirs()
                if (e.name ==~ /res\/values.*\.xml/) // aapt v1 does not know aapt2's <id name="x"/> shorthand
                    f.write(z.getInputStream(e).getText('UTF-8').replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>'), 'UTF-8')
                else f << z.getInputStream(e)
            }
        }
        tmp.renameTo(dir)
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jar
    new File(dir, 'libs').listFiles()?.grep(~/.*\.jar/)?.each { j ->
        arts[j.path] = new DefaultArtifact(a.groupId, "$a.artifactId-$j.name", a.version, a.scope, 'jar', null, jar).tap { file = j }
    }
    if (a.scope != 'test') {
        if (new File(dir, 'res').exists()) res << new File(dir, 'res')
        if (new File(dir, 'R.txt').size()) pkgs << (new File(dir, 'AndroidManifest.xml').text =~ /package="(.+?)"/)[0][1]
    }
}
// Maven derives project.artifacts of every later mojo from this set
project.resolvedArtifacts = new LinkedHashSet(arts.values())

// 2. androidx.core's styleable ColorStateListItem uses android:lStar (API 31), unknown to the API-29 framework-res.apk:
// a one-attribute "android" package with lStar's real id is passed as a second -I (aapt warns "entry count inconsistent")
def out = new File(target, 'aapt'), lstar = new File(out, 'lstar')
new File(lstar, 'res/values').mkdirs()
new File(lstar, 'AndroidManifest.xml').text = '<manifest package="android"/>'
new File(lstar, 'res/values/lstar.xml').text = '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101063f"/></resources>'
run([AAPT, 'package', '-f', '-x', '-M', "$lstar/AndroidManifest.xml", '-S', "$lstar/res", '-F', "$out/lstar.apk"])
def manifest = "$base/src/main/AndroidManifest.xml", apk = "$out/resources.ap_"
def cmd = [AAPT, 'package', '-f', '--auto-add-overlay', '-M', manifest, '-I', FW, '-I', "$out/lstar.apk", '-F', apk, '-S', "$base/src/main/res"]
res.each { cmd += ['-S', it] }
pkgs = pkgs.unique() // R classes for the libraries only: the first one takes the app's place
gen.deleteDir()
gen.mkdirs()
if (pkgs) cmd += ['-m', '-J', gen, '--custom-package', pkgs[0], '--extra-packages', pkgs.join(':')]
run(cmd).eachLine { if (!(it =~ /entry count inconsistent|beyond type entryCount|^\s*$/)) log.warn("aapt: $it") }

// 3.
def tc = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
tc.text = "android_merged_manifest=$manifest\nandroid_resource_apk=$apk\n"
