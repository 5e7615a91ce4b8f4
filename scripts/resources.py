#!/usr/bin/env python3
"""Build step (Maven generate-sources): puts the AARs' classes on the class paths, compiles the app's
and the AARs' res/ with Debian's aapt into target/android/resources.ap_, writes com.example.mahadev.R
and each library's own R (compiled into target/classes), and tells Robolectric where the apk is."""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')


def unpack(aar_dir, classes_dir):
    """Unzips each AAR, and its classes.jar and libs/*.jar into classes_dir; returns the unpacked folders."""
    folders = []
    for aar in sorted(glob.glob(os.path.join(aar_dir, '*.aar'))):
        out = os.path.join(T, 'aars/unpacked', os.path.basename(aar)[:-4])
        shutil.rmtree(out, ignore_errors=True)
        zipfile.ZipFile(aar).extractall(out)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs/*.jar')):
            if os.path.exists(jar):
                zipfile.ZipFile(jar).extractall(classes_dir)
        folders.append(out)
    return folders


def aapt1_res(folder):
    """Rewrites an AAR's res/ (written for aapt2) into a form aapt1 reads; None if it has none."""
    res = os.path.join(folder, 'res')
    if not os.path.isdir(res) or not any(os.scandir(res)):
        return None
    for path in glob.glob(os.path.join(res, '*/*.xml')):
        text = open(path, encoding='utf-8').read()
        kind = os.path.basename(os.path.dirname(path)).split('-')[0]
        if kind == 'values':
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
            text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
        elif kind == 'layout':
            text = text.replace('="@id/', '="@+id/')
        open(path, 'w', encoding='utf-8').write(text)
    return res


def symbols(path):
    """R.txt lines keyed by (type, name)."""
    table = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(None, 3)
        if len(parts) == 4:
            table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return table


def write_r(package, wanted, ids, out_dir):
    """One small R.java for a library: its own symbol names, the app's values."""
    by_type = {}
    for key in wanted:
        if key in ids:
            by_type.setdefault(key[0], []).append(key)
    lines = ['package %s;' % package, 'public final class R {']
    for kind in sorted(by_type):
        lines.append('  public static final class %s {' % kind)
        for key in sorted(by_type[kind]):
            java_type, value = ids[key]
            value = value.replace('{', '{ ').replace('}', ' }') if java_type == 'int[]' else value
            lines.append('    public static final %s %s = %s;' % (java_type, key[1], value))
        lines.append('  }')
    lines.append('}')
    path = os.path.join(out_dir, package.replace('.', '/'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w', encoding='utf-8').write('\n'.join(lines) + '\n')
    return path


def main():
    classes, test_classes = os.path.join(T, 'classes'), os.path.join(T, 'test-classes')
    libraries = unpack(os.path.join(T, 'aars/main'), classes)
    unpack(os.path.join(T, 'aars/test'), test_classes)

    android, gen = os.path.join(T, 'android'), os.path.join(T, 'generated-sources/r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.join(android, 'assets'), exist_ok=True)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', MANIFEST, '-I', FRAMEWORK, '-S', os.path.join(ROOT, 'src/main/res')]
    for folder in libraries:
        res = aapt1_res(folder)
        if res:
            command += ['-S', res]
    command += ['-J', gen, '--output-text-symbols', android, '-F', os.path.join(android, 'resources.ap_')]
    subprocess.run(command, check=True)

    ids = symbols(os.path.join(android, 'R.txt'))
    sources = glob.glob(os.path.join(gen, '**/R.java'), recursive=True)
    for folder in libraries:
        r_txt, manifest = os.path.join(folder, 'R.txt'), os.path.join(folder, 'AndroidManifest.xml')
        if os.path.exists(r_txt) and os.path.getsize(r_txt) and os.path.exists(manifest):
            package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
            sources.append(write_r(package, symbols(r_txt), ids, gen))
    subprocess.run(['javac', '-nowarn', '-d', classes] + sorted(set(sources)), check=True)

    config = os.path.join(test_classes, 'com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w', encoding='utf-8') as f:
        f.write('android_merged_manifest=%s\n' % MANIFEST)
        f.write('android_merged_assets=%s\n' % os.path.join(android, 'assets'))
        f.write('android_resource_apk=%s\n' % os.path.join(android, 'resources.ap_'))
        f.write('android_custom_package=com.example.mahadev\n')


if __name__ == '__main__':
    main()
