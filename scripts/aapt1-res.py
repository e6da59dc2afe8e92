"""Rewrites an unpacked AAR's res/ folder, compiled for aapt2 and newer platforms, so that Debian's
aapt v1 (API 29) reads it. Used by scripts/resources.sh; see android-build.md for the list."""
import pathlib, re, shutil, sys

res = pathlib.Path(sys.argv[1])
if not res.is_dir():
    sys.exit(0)
for d in list(res.iterdir()):
    m = re.search(r"-v(\d+)(-|$)", d.name)
    if m and int(m.group(1)) >= 31:
        shutil.rmtree(d)

files = list(res.rglob("*.xml"))
macros = {}
for f in files:
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read_text("utf-8")):
        macros[name] = value

def macro(m):
    value = macros[m.group(1)]
    while value.startswith("@macro/"):
        value = macros[value[len("@macro/"):]]
    return value

for f in files:
    text = f.read_text("utf-8")
    new = re.sub(r"@macro/([A-Za-z0-9_.]+)(?=[\"<])", macro, text)
    new = re.sub(r"\s*<macro name=[^>]*>[^<]*</macro>", "", new)
    new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
    new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
    new = new.replace('"@id/', '"@+id/')
    new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
    new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
    if new != text:
        f.write_text(new, "utf-8")
