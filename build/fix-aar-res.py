"""Makes an AAR's res/ readable by Debian's aapt (v1, framework API 29): rewrites <id name="x"/>
as <item type="id" name="x"/> and drops android: attributes and style items that the framework
it knows does not declare. Arguments: the res folder, the file of known attribute names."""
import pathlib, re, sys

res, known_file = pathlib.Path(sys.argv[1]), sys.argv[2]
known = set(pathlib.Path(known_file).read_text().split())

def unknown(name):
    return name not in known

for xml in res.rglob('*.xml'):
    text = xml.read_text(encoding='utf-8')
    new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    new = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: '' if unknown(m.group(1)) else m.group(0), new)
    new = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                 lambda m: '' if unknown(m.group(1)) else m.group(0), new)
    new = re.sub(r'<item name="android:(\w+)"[^>]*/>',
                 lambda m: '' if unknown(m.group(1)) else m.group(0), new)
    new = re.sub(r'<attr name="android:(\w+)"\s*/>', lambda m: '' if unknown(m.group(1)) else m.group(0), new)
    if new != text:
        xml.write_text(new, encoding='utf-8')
