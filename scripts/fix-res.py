"""Rewrites unpacked AndroidX/Material resources (folders given as arguments) into forms that
Debian's aapt (framework API 29) accepts; each rule names the aapt error it avoids."""
import pathlib, re, shutil, sys

for res in map(pathlib.Path, sys.argv[1:]):
    # Folders for API 30+ need framework attrs (android:lStar) that API 29 lacks.
    for d in list(res.iterdir()):
        m = re.search(r"-v(\d+)$", d.name)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(d)
    files = {f: f.read_text(encoding="utf-8") for f in res.rglob("*.xml")}
    # "Found tag macro where item is expected": inline each @macro/x and drop the definitions.
    macro = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
    macros = {n: v.strip() for t in files.values() for n, v in macro.findall(t)}
    use = re.compile(r"@macro/(\w+)")
    for f, t in files.items():
        t = macro.sub("", t)
        while use.search(t):
            t = use.sub(lambda m: macros[m.group(1)], t)
        # <id name="x"/> shorthand: aapt knows only <item type="id" .../>.
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        # "Attribute android:alpha has already been defined": no format on android: attrs.
        t = re.sub(r'<attr format="[^"]*" (name="android:\w+")', r"<attr \1", t)
        # API 29 has no android:lStar (androidx.core's ColorStateListItem).
        t = re.sub(r'<attr (format="[^"]*" )?name="android:lStar"\s*/>', "", t)
        # "Fraction types not allowed" for <dimen>30%</dimen>.
        t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                   r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
        # Layouts that use @id/x before it is declared.
        if f.parent.name.startswith("layout"):
            t = t.replace('"@id/', '"@+id/')
        if t != files[f]:
            f.write_text(t, encoding="utf-8")
