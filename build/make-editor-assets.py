# Writes the editor's bundled seed assets under src/main/assets/editor in their plainest working form:
# the collage layout previews (one solid shape each: tall for portrait, wide for landscape, square for
# square), the clip-art and frame catalogues with one category of each bundled whole, and the
# template catalogue as shipped (version 1, older than the server's: its first category).
# Run from the repository root: python3 build/make-editor-assets.py (the outputs are committed).
import colorsys, io, json, os, struct, zipfile, zlib

def png(w, h, rgb, shape):
    fg, bg = bytes(rgb + (255,)), bytes((0, 0, 0, 0))
    rows = b""
    for y in range(h):
        row = bytearray(b"\0")
        for x in range(w):
            dx, dy = (x - w / 2) / (w / 2), (y - h / 2) / (h / 2)
            row += fg if shape(dx, dy) else bg
        rows += bytes(row)
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

def colour(n):
    r, g, b = colorsys.hsv_to_rgb((n * 0.618034) % 1, 0.7, 0.8)
    return (int(r * 255), int(g * 255), int(b * 255))

def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)

A = "src/main/assets/editor/"
tall = lambda dx, dy: abs(dx) <= 0.6 and abs(dy) <= 0.9
wide = lambda dx, dy: abs(dx) <= 0.9 and abs(dy) <= 0.6
square = lambda dx, dy: abs(dx) <= 0.8 and abs(dy) <= 0.8
types = (("P", tall), ("P_1X_1X", tall), ("P_1X_1X_1X", tall), ("P_2X_2X_1X", tall), ("P_2X_2X_2X", tall),
         ("L", wide), ("L_2X", wide), ("L_3X", wide), ("S_2X_2X", square))
for n, (name, shape) in enumerate(types):
    write(A + "layoutTypes/collages/%s.png" % name, png(80, 80, colour(n + 1), shape))

disc = lambda dx, dy: dx * dx + dy * dy <= 0.64
ring = lambda dx, dy: max(abs(dx), abs(dy)) >= 0.85
catalogues = {}
# The APK ships the catalogues as they stood at build time (version 1: the server's are newer) with
# one category of each bundled whole (its files extract at first start), so the pickers work offline.
for folder, kind, zipname, shape, n, categories in (
        ("clipArts", "clipArts", "clipArts.zip", disc, 11,
         ((201, "Hearts", "hearts", 1507, False), (202, "Stars", "stars", 1501, True))),
        ("backgroundFrames", "frames", "frames.zip", ring, 15,
         ((301, "Simple Borders", "simple-borders", 895, False), (302, "Bold Borders", "bold-borders", 884, True)))):
    out = io.BytesIO()
    entries = []
    with zipfile.ZipFile(out, "w") as z:
        for order, (cid, name, archive, size, bundled) in enumerate(categories):
            entries.append({"id": cid, "displayName": name, "numberOfItems": 3, "orderByIndex": order + 1,
                            "thumbnailImageUrl": "/uploads/%s/%d_thumbnail.png" % (kind, cid),
                            "archiveToDownloadUrl": "/archives/%s/%s.zip" % (kind, archive), "sizeInBytes": size})
            if bundled:
                directory = name.replace(" ", "_")
                z.writestr(zipfile.ZipInfo(directory + "/", (2020, 1, 1, 0, 0, 0)), b"")
                for i in (1, 2, 3):
                    z.writestr(zipfile.ZipInfo("%s/%s_%d.png" % (directory, archive, i), (2020, 1, 1, 0, 0, 0)),
                               png(160, 160, colour(n + i), shape))
    write(A + folder + "/" + zipname, out.getvalue())
    write(A + folder + "/configuration.json", (json.dumps(entries, indent=1) + "\n").encode())
    catalogues[kind] = entries

meme = {"id": 501, "uniqueId": "ti_501", "category": {"id": 1, "displayName": "Comedy"},
        "person": {"id": 1, "displayName": "Kumar"}, "keywords": "laugh,happy",
        "originalImage": {"url": "/uploads/taggedImages/501_original.png", "size": 1350},
        "thumbnailImage": {"url": "/uploads/taggedImages/501_thumbnail.png"}}
greetings = {"id": 101, "displayName": "Greetings", "numberOfItems": 3, "orderByIndex": 1,
             "thumbnailImageUrl": "/uploads/templates/101_thumbnail.png",
             "archiveToDownloadUrl": "/archives/templates/greetings.zip", "sizeInBytes": 1487,
             "clipArtCategories": catalogues["clipArts"][:1],
             "backgroundFrameCategories": catalogues["frames"][:1], "taggedImages": [meme]}
write(A + "templates/configuration.json", (json.dumps([greetings], indent=1) + "\n").encode())
