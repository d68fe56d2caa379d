# Writes the stub server's placeholder images: small PNGs, one solid shape each, in distinct colours.
# Run from this folder: python3 make-placeholders.py (the PNGs are committed; rerun only to change them).
import colorsys, json, os, struct, zlib

def png(path, w, h, rgb, shape, opaque=True):
    bg = (255, 255, 255, 255) if opaque else (0, 0, 0, 0)
    fg = rgb + (255,)
    rows = []
    for y in range(h):
        row = bytearray(b"\0")
        for x in range(w):
            dx, dy = (x - w / 2) / (w / 2), (y - h / 2) / (h / 2)
            inside = {"fill": True, "disc": dx * dx + dy * dy <= 0.64,
                      "ring": max(abs(dx), abs(dy)) >= 0.85,
                      "bar": abs(dy) <= 0.3}[shape]
            row += bytes(fg if inside else bg)
        rows.append(bytes(row))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))

n = [0]
def colour():  # golden-ratio hue steps keep neighbouring items apart
    n[0] += 1
    r, g, b = colorsys.hsv_to_rgb((n[0] * 0.618034) % 1, 0.7, 0.85)
    return (int(r * 255), int(g * 255), int(b * 255))

F = "files/uploads/"
for cat in (101, 102, 199):
    png(F + "templates/%d_thumbnail.png" % cat, 96, 96, colour(), "fill")
for folder, names in (("greetings", ("morning_wish", "night_wish")), ("festival", ("pongal_card", "diwali_card"))):
    for name in names:
        png("archives/templates/%s/%s.png" % (folder, name), 120, 150, colour(), "disc")
for kind, cats, shape in (("clipArts", ((201, "hearts"), (202, "stars")), "disc"),
                          ("frames", ((301, "simple-borders"), (302, "bold-borders")), "ring")):
    for cat, folder in cats:
        png(F + "%s/%d_thumbnail.png" % (kind, cat), 96, 96, colour(), shape, False)
        for i in (1, 2, 3):
            png("archives/%s/%s/%s_%d.png" % (kind, folder, folder, i), 160, 160, colour(), shape, False)
for item in (4011, 4012, 4021, 4022):
    png(F + "patterns/patterns/%d_originalImage.png" % item, 64, 64, colour(), "fill")
png(F + "watermarks/601_logo.png", 240, 80, colour(), "bar", False)
png(F + "watermarks/602_logo.png", 120, 120, colour(), "disc", False)
png("files/mtm_default_watermark_4400_plus.png", 300, 80, colour(), "bar", False)
for font in ("stub_ta_sans", "stub_ta_serif", "stub_en_sans", "stub_en_serif"):
    png(F + "fonts/%s_preview.png" % font, 200, 60, colour(), "bar")
for item in (501, 502, 503, 504):
    c = colour()
    png(F + "taggedImages/%d_original.png" % item, 300, 300, c, "disc")
    png(F + "taggedImages/%d_thumbnail.png" % item, 96, 96, c, "disc")
for kind, key in (("trendingWorks", "trending.json"), ("pagePosts", "pagePosts.json")):
    data = json.load(open(key))
    for work in data["works" if key == "trending.json" else "posts"]:
        c, w, h, opaque = colour(), work["width"], work["height"], not work.get("hasTransparency")
        png(F + "%s/%d_original.png" % (kind, work["id"]), w, h, c, "disc", opaque)
        png(F + "%s/%d_thumbnail.png" % (kind, work["id"]), w // 3, h // 3, c, "disc", opaque)
    for page in data.get("pages", []):
        png(F + "pages/%d_logo.png" % page["id"], 96, 96, colour(), "disc")
for update in json.load(open("erpUpdates.json"))["updates"]:
    png(F + "erpUpdates/%d_thumbnail.png" % update["id"], 96, 96, colour(), "fill")
for i in (1, 2, 3):
    png("files/promo/banner_%d.png" % i, 320, 120, colour(), "fill")
    png("files/promo/icon_%d.png" % i, 72, 72, colour(), "disc")
