#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): prepare.py <project dir> <target dir> <local repository>

1. Unpacks each AAR that pom.xml names (Maven puts none on a class path): res/ and manifest to
   target/aar/NAME, its classes.jar and libs/*.jar into target/classes (test-classes for test scope).
2. Lays every source under src/main/java and stubs/sdk into target/gen/java.
3. Rewrites each unpacked AAR's res/ so that Debian's aapt (Android 10) reads it, then links the app's
   res/ and manifest with them against Debian's framework-res.apk: R.java for the app and every library
   package goes to target/gen/java, the resource APK to target/resources.ap_.
4. Writes com/android/tools/test_config.properties, which tells Robolectric where they are.
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'ru.s8.price'

project, target, repository = sys.argv[1:4]
gen = os.path.join(target, 'gen', 'java')


def unpack_aars():
    """Unpacks each AAR that pom.xml names: res/ and manifest to target/aar/NAME, classes to the class path."""
    pom = ET.parse(os.path.join(project, 'pom.xml')).getroot()
    ns = {'m': 'http://maven.apache.org/POM/4.0.0'}
    for dep in pom.findall('m:dependencies/m:dependency', ns):
        if dep.findtext('m:type', '', ns) != 'aar':
            continue
        group, name, version = (dep.findtext('m:' + k, '', ns) for k in ('groupId', 'artifactId', 'version'))
        out = os.path.join(target, 'aar', name)
        if os.path.isdir(out):
            continue
        aar = os.path.join(repository, group.replace('.', '/'), name, version, '%s-%s.aar' % (name, version))
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        classes = os.path.join(target, 'test-classes' if dep.findtext('m:scope', '', ns) == 'test' else 'classes')
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])


def lay_sources():
    if os.path.isdir(gen):
        shutil.rmtree(gen)
    # The SDK stand-ins of stubs/sdk compile with the app, as the SDKs they stand in for would.
    for src in (os.path.join(project, 'src', 'main', 'java'), os.path.join(project, 'stubs', 'sdk')):
        for root, _, files in os.walk(src):
            for name in files:
                rel = os.path.relpath(os.path.join(root, name), src)
                os.makedirs(os.path.join(gen, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(src, rel), os.path.join(gen, rel))


def api_level(folder):
    m = re.search(r'-v(\d+)(?:-|$)', folder)
    return int(m.group(1)) if m else 0


def rewrite_library(res_in, res_out, macros):
    """Copies one library's res/ with the rewrites Debian's aapt needs."""
    for folder in sorted(os.listdir(res_in)):
        if api_level(folder) >= 30:
            continue
        os.makedirs(os.path.join(res_out, folder), exist_ok=True)
        for name in os.listdir(os.path.join(res_in, folder)):
            src = os.path.join(res_in, folder, name)
            dst = os.path.join(res_out, folder, name)
            if not name.endswith('.xml'):
                shutil.copy2(src, dst)
                continue
            with open(src, encoding='utf-8') as f:
                text = f.read()
            if folder.startswith('values'):
                text = re.sub(r'<id name="([^"]+)"\s*(?:/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[m.group(1)] = m.group(2).strip()
                text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                              r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
                text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
            else:
                text = text.replace('"@id/', '"@+id/')
                text = text.replace('android:lStar=', 'app:android_lStar=')
                if 'app:android_lStar=' in text and 'xmlns:app=' not in text:
                    text = re.sub(r'(<\w+)', r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, count=1)
            with open(dst, 'w', encoding='utf-8') as f:
                f.write(text)


def styleable(m):
    block = m.group(0)
    block = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', block)
    block = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', block)
    return block.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')


def expand_macros(res_out, macros):
    for root, _, files in os.walk(res_out):
        for name in files:
            if not name.endswith('.xml'):
                continue
            path = os.path.join(root, name)
            with open(path, encoding='utf-8') as f:
                text = f.read()
            new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            if new != text:
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(new)


def link_resources():
    aar_dir = os.path.join(target, 'aar')
    libres = os.path.join(target, 'gen', 'libres')
    if os.path.isdir(libres):
        shutil.rmtree(libres)
    macros, res_dirs, packages = {}, [], []
    for lib in sorted(os.listdir(aar_dir)):
        res_in = os.path.join(aar_dir, lib, 'res')
        if not os.path.isdir(res_in):
            continue
        res_out = os.path.join(libres, lib)
        rewrite_library(res_in, res_out, macros)
        if os.path.isdir(res_out):
            res_dirs.append(res_out)
        if os.path.getsize(os.path.join(aar_dir, lib, 'R.txt')):
            with open(os.path.join(aar_dir, lib, 'AndroidManifest.xml'), encoding='utf-8') as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    expand_macros(libres, macros)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-J', gen, '-M', os.path.join(project, 'src', 'main', 'AndroidManifest.xml'),
           '-I', FRAMEWORK, '-F', os.path.join(target, 'resources.ap_'),
           '--extra-packages', ':'.join(packages)]
    app_res = os.path.join(project, 'src', 'main', 'res')
    for res in ([app_res] if os.path.isdir(app_res) else []) + res_dirs:
        cmd += ['-S', res]
    assets = os.path.join(project, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    subprocess.run(cmd, check=True)


def write_test_config():
    out = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(project, 'src', 'main', 'AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % PACKAGE)


unpack_aars()
lay_sources()
link_resources()
write_test_config()
