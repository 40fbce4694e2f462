#!/usr/bin/env python3
"""Build step that Gradle's Android plugin does elsewhere, run by Maven in generate-sources.

1. Unpacks each AAR in target/aars (classes.jar and libs/*.jar) into target/classes, so that
   Kotlin, javac and the tests see the library classes.
2. Compiles src/main/res, the scan screen's library res and the manifest with Debian's aapt into
   target/resources.ap_, which Robolectric loads, and fails when a resource gets another id than the
   committed R.java gives it.
3. Writes an R class for each AAR package that has none in src/main/java, with the app's id where
   the app has the resource and a unique id of its own elsewhere.
"""
import io
import re
import subprocess
import sys
import zipfile
from pathlib import Path

ROOT = Path(__file__).resolve().parent.parent
TARGET = ROOT / "target"
SOURCES = ROOT / "src/main/java"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(aar):
    with zipfile.ZipFile(aar) as archive:
        for name in archive.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(archive.read(name))) as jar:
                    jar.extractall(TARGET / "classes")


def read_symbols(text):
    """R.txt lines as {(type, name): (java type, value)}."""
    symbols = {}
    for line in text.splitlines():
        match = re.match(r"(int\[\]|int) (\w+) (\w+) (.*)", line.strip())
        if match:
            kind, res_type, name, value = match.groups()
            symbols[(res_type, name)] = (kind, value.strip())
    return symbols


def compile_resources():
    (TARGET / "aapt").mkdir(parents=True, exist_ok=True)
    # The API 29 framework that aapt knows has no foregroundServiceType "health" (API 34); the
    # resource apk's copy of the manifest goes without it, Robolectric reads the manifest itself.
    manifest = (ROOT / "src/main/AndroidManifest.xml").read_text()
    (TARGET / "aapt/AndroidManifest.xml").write_text(manifest.replace('android:foregroundServiceType="health"', ""))
    # CaptureActivity inflates zxing-android-embedded's own layouts, so its res joins the app's.
    with zipfile.ZipFile(next((TARGET / "aars").glob("zxing-android-embedded-*.aar"))) as archive:
        archive.extractall(TARGET / "aapt/zxing", [n for n in archive.namelist() if n.startswith("res/")])
    subprocess.run(
        ["aapt", "package", "-f", "--no-crunch", "-M", str(TARGET / "aapt/AndroidManifest.xml"),
         "-S", str(ROOT / "src/main/res"), "-S", str(TARGET / "aapt/zxing/res"), "--auto-add-overlay",
         "-I", FRAMEWORK, "-F", str(TARGET / "resources.ap_"),
         "-J", str(TARGET / "aapt"), "--output-text-symbols", str(TARGET / "aapt")],
        check=True,
    )
    app = read_symbols((TARGET / "aapt/R.txt").read_text())
    committed = (SOURCES / "nl/ralbetra/fitnova/R.java").read_text()
    wrong = []
    for res_type, body in re.findall(r"class (\w+)\s*\{(.*?)\}", committed, re.S):
        for name, value in re.findall(r"int (\w+) = (\d+);", body):
            built = app.get((res_type, name))
            if built and int(built[1], 16) != int(value):
                wrong.append(f"{res_type}/{name}: R.java {hex(int(value))}, aapt {built[1]}")
    if wrong:
        sys.exit("Resource ids differ from R.java:\n" + "\n".join(wrong))
    return app


def write_library_r(app):
    out = TARGET / "generated-sources/r"
    packages = {}
    for aar in sorted((TARGET / "aars").glob("*.aar")):
        with zipfile.ZipFile(aar) as archive:
            names = archive.namelist()
            manifest = archive.read("AndroidManifest.xml").decode()
            symbols = read_symbols(archive.read("R.txt").decode()) if "R.txt" in names else {}
        package = re.search(r'package="([\w.]+)"', manifest).group(1)
        if symbols and not (SOURCES / package.replace(".", "/") / "R.java").exists():
            packages.setdefault(package, {}).update(symbols)
    # Resources the app lacks get ids of their own, one per type and name, outside the app's types.
    own, types = {}, {}
    for package, symbols in sorted(packages.items()):
        classes = {}
        for (res_type, name), (kind, value) in sorted(symbols.items()):
            if (res_type, name) in app:
                value = app[(res_type, name)][1]
            elif kind == "int" and res_type != "styleable":
                type_id = types.setdefault(res_type, 0x20 + len(types))
                value = own.setdefault((res_type, name), hex(0x7F000000 | type_id << 16 | len(own)))
            if kind == "int[]":
                line = f"public static int[] {name} = {{ {value.strip('{} ')} }};"
            else:
                line = f"public static int {name} = {value};"
            classes.setdefault(res_type, []).append(line)
        body = "".join(
            f"  public static final class {res_type} {{\n" + "".join(f"    {l}\n" for l in lines) + "  }\n"
            for res_type, lines in classes.items()
        )
        path = out / package.replace(".", "/") / "R.java"
        path.parent.mkdir(parents=True, exist_ok=True)
        path.write_text(f"package {package};\n\npublic final class R {{\n{body}}}\n")


if __name__ == "__main__":
    for aar in sorted((TARGET / "aars").glob("*.aar")):
        unpack_classes(aar)
    write_library_r(compile_resources())
