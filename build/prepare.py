#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Unpacks the AARs that Maven resolves (their classes go to target/classes, androidx.test's to
target/test-classes), rewrites their resources the way aapt v1 accepts them, links the app's
resources with Debian's aapt into a resource apk, writes R for the app (package app.webview) and
for each library package, writes Robolectric's test_config.properties, and compiles the native
stand-in stubs/native/mygoapp.c into target/native/libmygoapp.so with gcc.
Arguments: the AAR paths (':'-separated) and the JDK home.
"""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, 'target')
aars = [p for p in sys.argv[1].split(os.pathsep) if p.endswith('.aar')] if len(sys.argv) > 1 else []
java_home = sys.argv[2] if len(sys.argv) > 2 else os.environ.get('JAVA_HOME', '')
framework = '/usr/share/android-framework-res/framework-res.apk'
unpacked = os.path.join(target, 'aars')
classes = os.path.join(target, 'classes')
test_classes = os.path.join(target, 'test-classes')

android_all = sys.argv[3] if len(sys.argv) > 3 else ''


def run(*cmd):
    """Runs cmd; the ResTable warnings that the extra android package causes are harmless and dropped."""
    done = subprocess.run(cmd, capture_output=True, text=True)
    for line in (done.stdout + done.stderr).splitlines():
        if not line.startswith('ResourceType W'):
            print(line)
    if done.returncode:
        sys.exit(done.returncode)


def unpack():
    stamp = os.path.join(unpacked, '.list')
    listing = '\n'.join(sorted(aars))
    if os.path.exists(stamp) and open(stamp).read() == listing:
        return
    for d in (unpacked, classes, test_classes):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        out = os.path.join(unpacked, name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        dest = test_classes if '/androidx/test/' in aar else classes
        jars = [os.path.join(out, 'classes.jar')]
        libs = os.path.join(out, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for member in z.namelist():
                        if not member.startswith('META-INF/'):
                            z.extract(member, dest)
        res = os.path.join(out, 'res')
        if os.path.isdir(res):
            fix_res(res)
    with open(stamp, 'w') as f:
        f.write(listing)


def fix_res(res):
    """Rewrites what aapt v1 rejects the way aapt2 compiles it."""
    macros = {}
    for root, _, files in os.walk(res):
        for fn in files:
            if fn.endswith('.xml'):
                text = open(os.path.join(root, fn), encoding='utf-8').read()
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[m.group(1)] = m.group(2).strip()
    for root, _, files in os.walk(res):
        for fn in files:
            if not fn.endswith('.xml'):
                continue
            path = os.path.join(root, fn)
            text = open(path, encoding='utf-8').read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
            new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', new)
            new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                         r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
            new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', new)
            new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], new)
            if os.path.basename(root).startswith('layout'):
                new = re.sub(r'"@id/', '"@+id/', new)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def missing_android():
    """android: resources that the AARs use, newer than framework-res.apk's API 29: their ids are
    android-all's (API 35)."""
    dump = subprocess.run(['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout
    known = set(re.findall(r'spec resource 0x[0-9a-f]+ android:([a-z]+/[A-Za-z0-9_.]+)', dump))
    used = set()
    for root, _, files in os.walk(unpacked):
        for fn in files:
            if fn.endswith('.xml') and '/res/' in root + '/':
                text = open(os.path.join(root, fn), encoding='utf-8').read()
                used |= {f'{t}/{n}' for t, n in re.findall(r'[@?]android:([a-z]+)/([A-Za-z0-9_]+)', text)}
                used |= {f'attr/{n}' for n in re.findall(r'(?:name="|\s)android:([A-Za-z0-9_]+)', text)}
    missing, ids = {}, {}
    for entry in sorted(used - known):
        typ, name = entry.split('/')
        if typ not in ids:
            javap = subprocess.run(['javap', '-constants', '-cp', android_all, f'android.R${typ}'],
                                   capture_output=True, text=True).stdout
            ids[typ] = dict(re.findall(r' ([A-Za-z0-9_]+) = (-?\d+);', javap))
        if name in ids[typ]:
            missing[(typ, name)] = int(ids[typ][name]) & 0xffffffff
    return missing


def extra_android():
    """A tiny resource package named android holding the resources framework-res.apk lacks."""
    out = os.path.join(target, 'android-extra')
    res = os.path.join(out, 'res', 'values')
    os.makedirs(res, exist_ok=True)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
    for (kind, name), rid in missing_android().items():
        if kind == 'attr':
            lines.append(f'  <attr name="{name}" format="float"/>')
        elif kind == 'color':
            lines.append(f'  <color name="{name}">#ff808080</color>')
        lines.append(f'  <public type="{kind}" name="{name}" id="0x{rid:08x}"/>')
    lines.append('</resources>')
    open(os.path.join(res, 'values.xml'), 'w').write('\n'.join(lines))
    open(os.path.join(out, 'AndroidManifest.xml'), 'w').write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>')
    apk = os.path.join(out, 'android-extra.apk')
    run('aapt', 'package', '-f', '-x', '-M', os.path.join(out, 'AndroidManifest.xml'),
        '-S', os.path.join(out, 'res'), '-I', framework, '-F', apk)
    return apk


def link(extra):
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    symbols = os.path.join(target, 'r-symbols')
    os.makedirs(symbols, exist_ok=True)
    lib_res = []
    for aar in aars:
        res = os.path.join(unpacked, os.path.basename(aar)[:-4], 'res')
        if os.path.isdir(res) and '/androidx/test/' not in aar:
            lib_res += ['-S', res]
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(base, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(base, 'src/main/res')] + lib_res + [
           '-I', extra, '-I', framework,
           '-F', os.path.join(target, 'resources.ap_'),
           '-J', gen, '--output-text-symbols', symbols]
    # The native app's stand-in ships the assets (stubs/assets): the real app brings its own.
    cmd += ['-A', os.path.join(base, 'stubs/assets')]
    run(*cmd)
    return parse_symbols(os.path.join(symbols, 'R.txt'))


def parse_symbols(path):
    table = {}
    for line in open(path):
        kind, typ, name, value = line.rstrip('\n').split(' ', 3)
        table[(typ, name)] = (kind, value)
    return table


def library_r(table):
    """R for each library package, restricted to the symbols of that library's own R.txt."""
    gen = os.path.join(target, 'generated-sources', 'r')
    for aar in aars:
        out = os.path.join(unpacked, os.path.basename(aar)[:-4])
        rtxt = os.path.join(out, 'R.txt')
        manifest = os.path.join(out, 'AndroidManifest.xml')
        if not os.path.exists(rtxt) or not os.path.exists(manifest) or '/androidx/test/' in aar:
            continue
        package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
        if package == 'app.webview':
            continue
        types = {}
        for line in open(rtxt):
            parts = line.rstrip('\n').split(' ', 3)
            if len(parts) < 3:
                continue
            typ, name = parts[1], parts[2]
            if (typ, name) in table:
                types.setdefault(typ, []).append((name,) + table[(typ, name)])
        lines = [f'package {package};', '', 'public final class R {']
        for typ in sorted(types):
            lines.append(f'  public static final class {typ} {{')
            for name, kind, value in types[typ]:
                if kind == 'int[]':
                    lines.append(f'    public static int[] {name} = {value};')
                else:
                    lines.append(f'    public static int {name} = {value};')
            lines.append('  }')
        lines.append('}')
        d = os.path.join(gen, *package.split('.'))
        os.makedirs(d, exist_ok=True)
        open(os.path.join(d, 'R.java'), 'w').write('\n'.join(lines) + '\n')


def test_config():
    d = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'test_config.properties'), 'w').write(
        f'android_merged_manifest={os.path.join(base, "src/main/AndroidManifest.xml")}\n'
        f'android_resource_apk={os.path.join(target, "resources.ap_")}\n'
        'android_custom_package=app.webview\n')


def native():
    out = os.path.join(target, 'native')
    os.makedirs(out, exist_ok=True)
    run('gcc', '-shared', '-fPIC', '-O1', '-I' + os.path.join(java_home, 'include'),
        '-I' + os.path.join(java_home, 'include', 'linux'),
        '-o', os.path.join(out, 'libmygoapp.so'), os.path.join(base, 'stubs/native/mygoapp.c'))


unpack()
table = link(extra_android())
library_r(table)
test_config()
native()
