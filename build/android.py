#!/usr/bin/env python3
"""Android build step that Maven lacks: puts each AAR's classes on the class path (test-only AARs
on the test class path) and has aapt build the resources and one R for every package."""
import glob
import os
import subprocess
import zipfile

main = {os.path.basename(p) for p in glob.glob("target/aars/*.aar")}
packages = {"com.example.bikekeylibrary"}
res_dirs = []
for aar in sorted(glob.glob("target/test-aars/*.aar")):
    name = os.path.basename(aar)
    unpacked = os.path.join("target/unpacked", name[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(unpacked)
    out = "target/classes" if name in main else "target/test-classes"
    jars = glob.glob(os.path.join(unpacked, "classes.jar")) + glob.glob(os.path.join(unpacked, "libs", "*.jar"))
    for jar in jars:
        with zipfile.ZipFile(jar) as z:
            z.extractall(out, [n for n in z.namelist() if not n.startswith("META-INF/")])
    if name not in main:
        continue
    with open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8") as f:
        package = f.read().split('package="', 1)[1].split('"', 1)[0]
    packages.add(package)
    # aapt rejects the androidx attributes beside support 28's, so their res/ stays out.
    if os.path.isdir(os.path.join(unpacked, "res")) and not package.startswith("androidx."):
        res_dirs += ["-S", os.path.join(unpacked, "res")]

os.makedirs("target/generated-sources/r", exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", *res_dirs,
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", "target/generated-sources/r",
                "--extra-packages", ":".join(sorted(packages - {"com.elsatec.bikekey"})),
                "-F", "target/resources.ap_"], check=True)
