// Runs in gmavenplus:execute (phase generate-sources, after Maven resolved the project).
// 1) Collects the transitive graph of every <type>aar</type> dependency itself (androidx POMs often
//    reference AARs without <type>aar</type>, which Maven would try to download as .jar), picks the
//    highest version per groupId:artifactId (Gradle semantics: declared versions are minimums,
//    <dependencyManagement> entries are pins) and applies the constraints of Gradle .module files
//    (aligns e.g. activity-ktx with activity, lifecycle-* with each other).
// 2) Extracts classes.jar/res/manifest of each AAR and puts classes.jar on the compile/test class path.
// 3) Runs aapt: app res + AAR res -> target/resources.ap_ and R.java for the app and every AAR package.
// 4) Writes com/android/tools/test_config.properties for Robolectric (binary resources).
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.collection.DependencyCollectionException
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile
import groovy.xml.XmlSlurper

long t0 = System.currentTimeMillis()
def p = project.properties
File target = new File(project.build.directory)
File aarDir = new File(target, 'aar')
RepositorySystem repoSystem = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def remotes = project.remoteProjectRepositories
def ver = { String s -> new ComparableVersion(s) }

def onCp = { String type -> def h = new DefaultArtifactHandler(type); h.extension = 'jar'; h.language = 'java'; h.addedToClasspath = true; h }

// ---------- 1. collect AAR graphs ----------
def declared = project.dependencies.findAll { it.type == 'aar' }
// <dependencyManagement> entries are pins (never raised); declared dependencies are minimums, like Gradle
def pinned = (project.dependencyManagement?.dependencies ?: []).collectEntries { ["${it.groupId}:${it.artifactId}".toString(), it.version] }
def mavenArts = project.artifacts as List

def dirty = new DefaultRepositorySystemSession(repoSession)
dirty.dependencyGraphTransformer = null          // keep every version, we choose
def chosen = [:]   // GA -> [version, scope]
def scopeRank = [compile: 0, runtime: 1, test: 2]
['compile', 'test'].each { rootScope ->
  def roots = declared.findAll { rootScope == 'test' ? it.scope == 'test' : it.scope != 'test' }
  if (!roots) return
  def req = new CollectRequest()
  req.repositories = remotes
  roots.each { d -> req.addDependency(new org.eclipse.aether.graph.Dependency(
      new org.eclipse.aether.artifact.DefaultArtifact(d.groupId, d.artifactId, '', 'aar', d.version), 'compile')) }
  def res
  try { res = repoSystem.collectDependencies(dirty, req) }
  catch (DependencyCollectionException e) { res = e.result; e.result.exceptions.each { log.debug("aar-collect: " + it.message) } }
  def seen = Collections.newSetFromMap(new IdentityHashMap())
  def walk
  walk = { node, String scope ->
    if (!seen.add(node)) return
    node.children.each { c ->
      def dep = c.dependency
      if (dep == null || dep.optional || dep.scope in ['test', 'provided', 'system']) return
      def a = dep.artifact
      def ga = "${a.groupId}:${a.artifactId}".toString()
      def s = rootScope == 'test' ? 'test' : (scope == 'runtime' || dep.scope == 'runtime' ? 'runtime' : 'compile')
      def cur = chosen[ga]
      def v = pinned[ga] ?: a.version
      if (cur == null) chosen[ga] = [v, s]
      else {
        if (!pinned[ga] && ver(v) > ver(cur[0])) cur[0] = v
        if (scopeRank[s] < scopeRank[cur[1]]) cur[1] = s
      }
      walk(c, s)
    }
  }
  walk(res.root, 'compile')
  roots.each { d -> def ga = "${d.groupId}:${d.artifactId}".toString(); if (!chosen[ga]) chosen[ga] = [d.version, rootScope] else if (rootScope=='compile') chosen[ga][1]='compile' }
}

// ---------- helpers ----------
def resolve = { g, a, ext, v ->
  repoSystem.resolveArtifact(repoSession, new ArtifactRequest(new org.eclipse.aether.artifact.DefaultArtifact(g, a, '', ext, v), remotes, null)).artifact.file
}
def packagingOf = { g, a, v -> def pom = resolve(g, a, 'pom', v); (new XmlSlurper().parse(pom).packaging.text() ?: 'jar') }


// ---------- 1b. Gradle module metadata constraints (what Gradle uses to align e.g. activity-ktx with activity) ----------
def moduleCache = [:]
def constraintsOf = { String ga, String v ->
  def key = "${ga}:${v}".toString()
  if (moduleCache.containsKey(key)) return moduleCache[key]
  def (g, a) = ga.split(':')
  def res = []
  try {
    def json = new groovy.json.JsonSlurper().parse(resolve(g, a, 'module', v))
    json.variants?.each { var -> var.dependencyConstraints?.each { c ->
      def rv = c.version?.strictly ?: c.version?.requires
      if (rv) res << ["${c.group}:${c.module}".toString(), rv.toString()]
    } }
  } catch (e) { /* no .module published/served: no constraints */ }
  moduleCache[key] = res.unique()
}
def current = [:]
mavenArts.each { current["${it.groupId}:${it.artifactId}".toString()] = it.version }
chosen.each { ga, c -> if (!current.containsKey(ga) || (!pinned[ga] && ver(c[0]) > ver(current[ga]))) current[ga] = c[0] }
def original = new HashMap(current)
for (boolean changed = true; changed; ) {
  changed = false
  current.keySet().toList().each { ga ->
    constraintsOf(ga, current[ga]).each { cga, cv ->
      if (current.containsKey(cga) && !pinned[cga] && ver(cv) > ver(current[cga])) {
        log.info("aar-deps: ${cga} ${current[cga]} -> ${cv} (constraint of ${ga}:${current[ga]})")
        current[cga] = cv; changed = true
      }
    }
  }
}
mavenArts.each { art ->
  def ga = "${art.groupId}:${art.artifactId}".toString()
  if (!chosen[ga] && current[ga] != art.version) chosen[ga] = [current[ga], art.scope]
}
chosen.each { ga, c -> c[0] = current[ga] }

// ---------- 2. resolve files, extract AARs, build class path ----------
def libs = []       // [ga, dir, package]
final String SANITIZE = 'v2'
// framework attrs newer than the -I framework-res.apk (API 29): dropped from <declare-styleable>, aliased in R (see below)
def newAttrs = (project.properties['android.aapt.dropAttrs'] ?: 'lStar').split(',')*.trim()
// aapt v1 (Debian, Android 10) does not know some aapt2-era syntax used in AAR res
def sanitize = { File resDir ->
  if (!resDir.exists()) return
  resDir.eachFileRecurse { File f ->
    if (!f.name.endsWith('.xml')) return
    def t = f.getText('UTF-8'); def o = t
    t = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
    t = t.replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
    newAttrs.each { n -> t = t.replaceAll(/<attr\s+name="android:${n}"\s*\/>/, '') }
    if (t != o) f.write(t, 'UTF-8')
  }
}
def unpack = { File aar, String ga, String v ->
  File dir = new File(aarDir, "${ga.replace(':', '_')}-${v}")
  File stamp = new File(dir, '.stamp')
  if (!stamp.exists() || stamp.lastModified() < aar.lastModified() || !stamp.text.endsWith(' ' + SANITIZE)) {
    dir.deleteDir(); dir.mkdirs()
    new ZipFile(aar).withCloseable { z ->
      z.entries().each { e ->
        if (e.directory) return
        if (e.name == 'classes.jar' || e.name == 'AndroidManifest.xml' || e.name == 'R.txt' || e.name.startsWith('res/') || e.name.startsWith('libs/') || e.name.startsWith('assets/')) {
          File out = new File(dir, e.name); out.parentFile.mkdirs(); out.withOutputStream { it << z.getInputStream(e) }
        }
      }
    }
    if (!new File(dir, 'classes.jar').exists()) {   // resource-only AAR: empty jar keeps the class path valid
      new java.util.zip.ZipOutputStream(new FileOutputStream(new File(dir, 'classes.jar'))).close()
    }
    sanitize(new File(dir, 'res'))
    stamp.text = aar.path + ' ' + SANITIZE
  }
  def pkg = new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
  libs << [ga, dir, pkg]
  dir
}

def newArts = new LinkedHashSet()
// Maven-resolved artifacts: keep, unless the AAR graph needs a higher version of a not-pinned GA;
// a resolved .aar (e.g. Robolectric's androidx.test:monitor) gets its classes.jar put on the class path
mavenArts.each { art ->
  def ga = "${art.groupId}:${art.artifactId}".toString()
  def c = chosen[ga]
  if (c && !pinned[ga] && ver(c[0]) > ver(art.version)) { log.info("aar-deps: ${ga} ${art.version} -> ${c[0]}"); return }
  chosen.remove(ga)
  if (art.type == 'aar') {
    File dir = unpack(art.file, ga, art.version)
    art.file = new File(dir, 'classes.jar'); art.artifactHandler = onCp('aar')
  }
  newArts << art
}
chosen.each { ga, c ->
  def (g, a) = ga.split(':'); def (v, scope) = c
  if (v == 'unspecified') return
  def packaging
  try { packaging = packagingOf(g, a, v) } catch (e) {
    if (original[ga] && original[ga] != v) {
      log.warn("aar-deps: ${ga}:${v} not available, using ${original[ga]}"); v = original[ga]
      try { packaging = packagingOf(g, a, v) } catch (e2) { }
    }
    if (!packaging) { log.warn("aar-deps: skipped ${ga}:${v} (${e.message.take(80)})"); return }
  }
  if (packaging == 'pom') return
  def ext = packaging == 'aar' ? 'aar' : 'jar'
  File f = resolve(g, a, ext, v)
  if (ext == 'aar') f = new File(unpack(f, ga, v), 'classes.jar')
  def art = new org.apache.maven.artifact.DefaultArtifact(g, a, v, scope, ext, null, onCp(ext))
  art.file = f
  newArts << art
}
log.info("aar-deps: ${newArts.size()} artifacts on the class path, ${libs.size()} AARs unpacked")
// jars bundled inside AARs (libs/*.jar, e.g. emoji2's repackaged.jar) go on the class path too
newArts.findAll { it.type == 'aar' }.toList().each { art ->
  def ld = new File(art.file.parentFile, 'libs')
  if (ld.exists()) ld.eachFileMatch(~/.*\.jar/) { j ->
    def extra = new org.apache.maven.artifact.DefaultArtifact(art.groupId, art.artifactId + '--' + j.name - '.jar', art.version, art.scope, 'jar', null, onCp('jar'))
    extra.file = j; newArts << extra
  }
}

project.setResolvedArtifacts(newArts)
new File(target, 'android-classpath.txt').text = newArts.collect { "${it.groupId}:${it.artifactId}:${it.version}:${it.scope}:${it.type}" }.sort().join('\n') + '\n'

// ---------- 3. aapt ----------
File genR = new File(target, 'generated-sources/aapt')
File apk = new File(target, 'resources.ap_')
File manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
File appRes = new File(project.basedir, 'src/main/res')
def resLibs = libs.findAll { new File(it[1], 'res').exists() }
def rPkgs = libs.findAll { def r = new File(it[1], 'R.txt'); r.exists() && r.length() > 0 }.collect { it[2] }.unique() - [p['android.package']]
def inputs = [manifest] + (appRes.exists() ? [appRes] : []) + resLibs.collect { new File(it[1], 'res') }
// up-to-date check: fingerprint of every input file (path, size, mtime) + the command line
File aaptManifest = new File(target, 'aapt/AndroidManifest.xml')   // copy without attributes unknown to -I (API 29)
def cmd = [p['android.aapt'] ?: 'aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', aaptManifest.path, '-I', p['android.framework.res'], '-J', genR.path, '-F', apk.path]
if (appRes.exists()) cmd += ['-S', appRes.path]
File assets = new File(project.basedir, 'src/main/assets')   // Robolectric 4.18 reads assets from the apk only
if (assets.exists()) { cmd += ['-A', assets.path]; inputs << assets }
resLibs.each { cmd += ['-S', new File(it[1], 'res').path] }
if (rPkgs) cmd += ['--extra-packages', rPkgs.join(':')]
def fp = new StringBuilder(cmd.join(' ') + SANITIZE + '\n')
inputs.each { f -> if (f.isFile()) fp << "${f.path}|${f.length()}|${f.lastModified()}\n" else f.eachFileRecurse(groovy.io.FileType.FILES) { x -> fp << "${x.path}|${x.length()}|${x.lastModified()}\n" } }
def digest = java.security.MessageDigest.getInstance('SHA-256').digest(fp.toString().bytes).encodeHex().toString()
File fpFile = new File(target, 'aapt.fingerprint')
if (!apk.exists() || !genR.exists() || !fpFile.exists() || fpFile.text != digest) {
  genR.deleteDir(); genR.mkdirs(); apk.delete()
  // manifest for aapt: drop android:* attributes the framework-res.apk does not define (enableOnBackInvokedCallback,
  // dataExtractionRules, ...) and foregroundServiceType flags newer than API 29. Robolectric reads the original manifest.
  def dump = [p['android.aapt'] ?: 'aapt', 'dump', 'resources', p['android.framework.res']].execute()
  def dumpOut = new StringBuilder(); dump.waitForProcessOutput(dumpOut, new StringBuilder())
  def known = (dumpOut =~ /android:attr\/(\w+)/).collect { it[1] } as Set
  def fgs29 = ['dataSync', 'mediaPlayback', 'phoneCall', 'location', 'connectedDevice', 'mediaProjection'] as Set
  def mt = manifest.getText('UTF-8').replaceAll(/\s+android:(\w+)="([^"]*)"/) { all, n, v ->
    if (n == 'foregroundServiceType') {
      def keep = v.split(/\|/).findAll { it in fgs29 }
      return keep ? " android:foregroundServiceType=\"${keep.join('|')}\"" : ''
    }
    if (n in known) return all
    log.info("aapt: manifest attribute android:${n} not in ${p['android.framework.res']} - left out of the aapt copy")
    ''
  }
  // resources.ap_ serves only Robolectric, which reads the manifest inside it: it also declares the
  // host activities of the Compose test rules (what androidx.compose.ui:ui-test-manifest would merge in)
  mt = mt.replace('</application>', ['androidx.activity.ComponentActivity', 'androidx.fragment.app.FragmentActivity'].collect {
    "    <activity android:name=\"${it}\" android:exported=\"true\" />\n" }.join('') + '    </application>')
  aaptManifest.parentFile.mkdirs(); aaptManifest.write(mt, 'UTF-8')
  log.info("aapt: ${resLibs.size()} AAR res dirs, R for ${rPkgs.size() + 1} packages")
  def proc = cmd.execute(); def out = new StringBuilder(), err = new StringBuilder()
  proc.waitForProcessOutput(out, err)
  if (proc.exitValue() != 0) { log.error(err.toString()); log.error(out.toString()); throw new org.apache.maven.plugin.MojoExecutionException("aapt failed (exit ${proc.exitValue()})") }
  if (err) log.debug(err.toString())
  fpFile.text = digest
}
// R.<styleable>_android_<attr> for dropped attrs -> alias of R.<styleable>_<attr> (same meaning, app namespace),
// so library code referencing the field links (androidx.core ColorStateListItem_android_lStar)
genR.eachFileRecurse { f ->
  if (f.name != 'R.java') return
  def t = f.text; def o = t
  newAttrs.each { n ->
    t = t.replaceAll(/(?m)^(\s*public static (?:final )?int )(\w+)_${n} = (\d+);/) { all, pre, sty, idx ->
      t.contains("${sty}_android_${n} =") ? all : "${all}\n${pre}${sty}_android_${n} = ${idx};"
    }
  }
  if (t != o) f.text = t
}
// project keeps a hand-written R.java (ids pinned by res/values/public.xml)? then drop aapt's copy
def appRPath = p['android.package'].replace('.', '/') + '/R.java'
File handR = project.compileSourceRoots.collect { new File(it, appRPath) }.find { it.exists() }
File genAppR = new File(genR, appRPath)
File aaptAppR = new File(target, 'aapt-app-R.java')   // aapt's R for the app package, kept for the id check
if (genAppR.exists()) { aaptAppR.delete(); genAppR.renameTo(aaptAppR) }
if (!handR) { aaptAppR.renameTo(genAppR) }             // no checked-in R.java: compile aapt's
else {
  def ids = { String text ->
    def m = [:]
    text.split(/static final class /).drop(1).each { sec ->
      def cls = sec.substring(0, sec.indexOf(' '))
      (sec =~ /public static (?:final )?int (\w+) ?= ?(0x[0-9a-fA-F]+|\d+);/).each { all, n, v -> m["${cls}.${n}".toString()] = Long.decode(v) }
    }
    m
  }
  def want = ids(handR.text), got = ids(aaptAppR.text)
  def bad = want.findAll { k, v -> got[k] != v }.collect { k, v -> "R.${k}: R.java=${v} aapt=${got[k]}" }
  if (bad) throw new org.apache.maven.plugin.MojoExecutionException("hand-written R.java does not match aapt's resource table " +
      "(pin ids in res/values/public.xml or delete R.java):\n  " + bad.join('\n  '))
}
project.addCompileSourceRoot(genR.path)

// ---------- 3b. sources: the files named in <build.excluded> stay out of the build ----------
// kotlinc takes whole folders, so the compiled roots are mirrors of src/main/java and src/test/java
// made of links to every file but the excluded ones; stubs/candelaria joins the main code and
// stubs/server the tests.
def excluded = (p['build.excluded'] ?: '').split(/\s+/).findAll { it } as Set
def mirror = { String rel, String name, List roots ->
  File src = new File(project.basedir, rel)
  File out = new File(target, name)
  out.deleteDir(); out.mkdirs()
  if (src.exists()) src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    String path = rel + '/' + src.toPath().relativize(f.toPath()).toString()
    if (path in excluded) return
    File link = new File(out, src.toPath().relativize(f.toPath()).toString())
    link.parentFile.mkdirs()
    java.nio.file.Files.createSymbolicLink(link.toPath(), f.toPath())
  }
  roots.remove(src.path); roots.add(0, out.path)
}
mirror('src/main/java', 'main-sources', project.compileSourceRoots)
mirror('src/test/java', 'test-sources', project.testCompileSourceRoots)
['stubs/candelaria': project.compileSourceRoots, 'stubs/server': project.testCompileSourceRoots].each { rel, roots ->
  File d = new File(project.basedir, rel)
  if (d.exists()) roots.add(d.path)
}

// ---------- 4. Robolectric test config ----------
File cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.path}
android_resource_apk=${apk.path}
android_custom_package=${p['android.package']}
"""
log.info("android.groovy done in ${System.currentTimeMillis() - t0} ms")
