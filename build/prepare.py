#!/usr/bin/env python3
"""Runs before compilation (exec-maven-plugin, phase initialize), given the local Maven repository; build/test runs it
first too, since Maven resolves the whole test class path before a build's first step, and fails on a new machine.

1. AARs under Maven: asks Maven for the project's dependencies; for each jar it cannot find, fetches the AAR of the
   same coordinates and installs the AAR's code (classes.jar with libs/*.jar) as that jar in the local repository,
   repeating until the tree resolves. Each AAR's res/ and package name are kept for aapt.
2. aapt packages the manifest, src/main/res and the AARs' res/ into target/resources.ap_ and writes the R classes of
   the libraries' packages (the app's own R.java is committed). For tests, the same with the test libraries' manifest
   entries merged in, in target/test-resources.ap_, which Robolectric finds through
   com/android/tools/test_config.properties.
3. The sources that compile: src/main/java less the paths in build/excluded.txt, mirrored into target/included-src.
4. The JNI stand-ins in stubs/native, compiled for this machine by its C compiler against the JDK's jni.h into
   target/native, the test JVM's java.library.path.
"""
import io, os, re, shutil, subprocess, sys, zipfile, xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
REPO = sys.argv[1] if len(sys.argv) > 1 else os.path.expanduser("~/.m2/repository")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
AAR_DIR = os.path.join(TARGET, "aars")


def mvn(args, pom=None, check=False):
    cmd = ["mvn", "-B", "-q", "-Dmaven.repo.local=" + REPO, "-f", pom or os.path.join(ROOT, "pom.xml")] + args
    r = subprocess.run(cmd, capture_output=True, text=True, cwd=ROOT)
    if check and r.returncode:
        sys.exit(r.stdout + r.stderr)
    return r.returncode, r.stdout + r.stderr


def artifact_path(g, a, v, ext):
    return os.path.join(REPO, g.replace(".", "/"), a, v, f"{a}-{v}.{ext}")


def unresolved():
    """Runs the dependency resolution; returns (ok, [(g, a, v)] of jars not found)."""
    code, out = mvn(["dependency:list", "-DoutputFile=" + os.path.join(TARGET, "deps.txt"), "-DincludeScope=test"])
    if code == 0:
        return True, []
    m = re.search(r"The following artifacts could not be resolved: (.*?): ", out, re.S)
    names = m.group(1).split(", ") if m else re.findall(r"Could not find artifact (\S+)", out)
    missing = []
    for n in names:
        p = n.strip().split(":")
        if len(p) >= 4:
            missing.append((p[0], p[1], p[-1] if len(p) == 4 else p[3]))
    if not missing:
        sys.exit(out)
    return False, missing


def fetch_aars(missing):
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>aar</type>"
        "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        for g, a, v in missing)
    pom = os.path.join(TARGET, "aar-fetch-pom.xml")
    with open(pom, "w") as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                "<groupId>local</groupId><artifactId>aar-fetch</artifactId><version>1</version>"
                f"<dependencies>{deps}</dependencies></project>")
    mvn(["dependency:resolve"], pom=pom, check=True)
    for g, a, v in missing:
        install_classes(g, a, v)


def install_classes(g, a, v):
    aar, jar = artifact_path(g, a, v, "aar"), artifact_path(g, a, v, "jar")
    # The AAR's code is classes.jar and the jars in libs/ (an AAR without code: an empty jar stands for it).
    with zipfile.ZipFile(aar) as z, zipfile.ZipFile(jar, "w") as out:
        seen = set()
        for inner in [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]:
            with zipfile.ZipFile(io.BytesIO(z.read(inner))) as part:
                for entry in part.infolist():
                    if entry.filename not in seen:
                        seen.add(entry.filename)
                        out.writestr(entry, part.read(entry))
    with open(os.path.join(os.path.dirname(jar), "_remote.repositories"), "a") as f:
        f.write(f"{a}-{v}.jar>=\n")


def aars_on_class_path(scope=None):
    """(g, a, v) of each dependency (of the given scope, or any) whose jar was made from an AAR."""
    out = []
    for line in open(os.path.join(TARGET, "deps.txt")):
        p = line.strip().split(":")
        if len(p) >= 5 and p[2] == "jar" and scope in (None, p[4]):
            g, a, v = p[0], p[1], p[3]
            if os.path.exists(artifact_path(g, a, v, "aar")):
                out.append((g, a, v))
    return out


def test_manifest():
    """The app's manifest merged with the <application> entries of the test libraries' manifests (Compose's test
    activity), as the Android build merges them for tests. Robolectric reads it."""
    text = open(os.path.join(ROOT, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
    entries = ""
    for g, a, _ in aars_on_class_path("test"):
        lib = open(os.path.join(AAR_DIR, f"{g}_{a}", "AndroidManifest.xml"), encoding="utf-8").read()
        m = re.search(r"<application[^>]*>(.*)</application>", lib, re.S)
        entries += m.group(1) if m else ""
    path = os.path.join(TARGET, "test-manifest", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text.replace("</application>", entries + "</application>"))
    return path


_framework_attrs = None


def framework_attrs():
    global _framework_attrs
    if _framework_attrs is None:
        dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
        _framework_attrs = set(re.findall(r"spec resource 0x[0-9a-f]+ android:attr/(\w+)", dump))
    return _framework_attrs


def adapt_for_aapt(path):
    """Debian's aapt (framework API 29) reads the older resource forms only: <id> tags become <item type="id">,
    and what names a framework attribute newer than API 29 is left out."""
    text = open(path, encoding="utf-8").read()
    new = re.sub(r"<id name=", '<item type="id" name=', text)
    known = framework_attrs()
    unknown = lambda m: m.group(0) if m.group(1) in known else ""
    new = re.sub(r'<attr name="android:(\w+)"\s*/>', unknown, new)
    new = re.sub(r'<item name="android:(\w+)">[^<]*</item>', unknown, new)
    new = re.sub(r'\sandroid:(\w+)="[^"]*"', unknown, new)
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)


def extract_resources(aars):
    """Each AAR's res/ under target/aars/<g>_<a>/res; returns [(package, res dir)]."""
    result = []
    for g, a, v in aars:
        dest = os.path.join(AAR_DIR, f"{g}_{a}")
        stamp = os.path.join(dest, "version")
        if not (os.path.exists(stamp) and open(stamp).read() == v):
            shutil.rmtree(dest, ignore_errors=True)
            os.makedirs(dest)
            with zipfile.ZipFile(artifact_path(g, a, v, "aar")) as z:
                for n in z.namelist():
                    if n == "AndroidManifest.xml" or (n.startswith("res/") and not n.endswith("/")):
                        z.extract(n, dest)
            for d, _, files in os.walk(os.path.join(dest, "res")):
                for name in files:
                    if name.endswith(".xml"):
                        adapt_for_aapt(os.path.join(d, name))
            with open(stamp, "w") as f:
                f.write(v)
        package = ET.parse(os.path.join(dest, "AndroidManifest.xml")).getroot().get("package")
        res = os.path.join(dest, "res")
        result.append((package, res if os.path.isdir(res) else None))
    return result


def aapt(manifest, libraries, apk, gen=None):
    packages = sorted({p for p, _ in libraries if p and p != "org.callavia.phoneos"})
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK, "-S", os.path.join(ROOT, "src/main/res")]
    for _, res in libraries:
        if res:
            cmd += ["-S", res]
    cmd += ["--extra-packages", ":".join(packages), "-F", apk] + (["-m", "-J", gen] if gen else [])
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit("aapt failed:\n" + r.stdout + r.stderr)


def run_aapt(libraries):
    gen = os.path.join(TARGET, "generated-sources", "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    aapt(os.path.join(ROOT, "src/main/AndroidManifest.xml"), libraries, os.path.join(TARGET, "resources.ap_"), gen)
    os.remove(os.path.join(gen, "org/callavia/phoneos/R.java"))  # the committed R.java is the app's R
    # Robolectric reads the manifest inside the apk: the tests get one with the test libraries' entries merged in.
    test_apk, manifest = os.path.join(TARGET, "test-resources.ap_"), test_manifest()
    aapt(manifest, libraries, test_apk)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={test_apk}\n"
                f"android_merged_manifest={manifest}\n"
                f"android_merged_assets={os.path.join(ROOT, 'src/main/assets')}\n"
                "android_custom_package=org.callavia.phoneos\n")


def mirror_sources():
    src = os.path.join(ROOT, "src/main/java")
    dest = os.path.join(TARGET, "included-src")
    excluded = {l.strip() for l in open(os.path.join(ROOT, "build/excluded.txt")) if l.strip() and not l.startswith("#")}
    shutil.rmtree(dest, ignore_errors=True)
    for d, _, files in os.walk(src):
        for name in files:
            rel = os.path.relpath(os.path.join(d, name), src)
            if rel not in excluded:
                os.makedirs(os.path.join(dest, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(src, rel), os.path.join(dest, rel))


def build_native():
    jdk = os.environ.get("JAVA_HOME") or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("javac"))))
    include = os.path.join(jdk, "include")
    out = os.path.join(TARGET, "native")
    os.makedirs(out, exist_ok=True)
    for name in os.listdir(os.path.join(ROOT, "stubs/native")):
        cmd = ["cc", "-shared", "-fPIC", "-O2", "-I", include, "-I", os.path.join(include, "linux"),
               "-o", os.path.join(out, "lib" + name[:-2] + ".so"), os.path.join(ROOT, "stubs/native", name)]
        r = subprocess.run(cmd, capture_output=True, text=True)
        if r.returncode:
            sys.exit("cc failed:\n" + r.stdout + r.stderr)


def main():
    os.makedirs(TARGET, exist_ok=True)
    for _ in range(10):
        ok, missing = unresolved()
        if ok:
            break
        fetch_aars(missing)
    else:
        sys.exit("dependencies still unresolved")
    run_aapt(extract_resources(aars_on_class_path()))
    mirror_sources()
    build_native()


if __name__ == "__main__":
    main()
