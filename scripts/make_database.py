#!/usr/bin/env python3
# Makes assets/database.db, the SQLite database shipped with the app (DBHelper's schema, version 1),
# from the "shipped" rows of stubs/server/data/aed.json and news.json: those modified before 2014-06-01.
# The later rows are what the stub server hands out as updates. Run from anywhere: python3 scripts/make_database.py
import json, os, sqlite3

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, "stubs", "server", "data")
OUT = os.path.join(ROOT, "assets", "database.db")
CUTOFF, SINCE = "2014-06-01", "20140601000000"
SCHEMA = [
    "CREATE TABLE IF NOT EXISTS AEDDetail (id INTEGER PRIMARY KEY AUTOINCREMENT, aedId INTEGER UNIQUE ON CONFLICT REPLACE, placeName TEXT, placeLat REAL, placeLng REAL, placeAddress TEXT, placeCategory TEXT, website TEXT, placeDesc TEXT, placePicUrl TEXT, locationName TEXT, locationLat REAL, locationLng REAL, locationDesc TEXT, locationOpen INTEGER, locationTime TEXT, locationPicUrl TEXT, source INTEGER, verify INTEGER, modifyDate TEXT, isActive INTEGER, placePhone TEXT)",
    "CREATE TABLE IF NOT EXISTS AEDNews (id INTEGER PRIMARY KEY AUTOINCREMENT, aedNewsId INTEGER UNIQUE ON CONFLICT REPLACE, title TEXT, url TEXT, source TEXT, postDate TEXT, modifyNewsDate TEXT, sort INTEGER)",
    "CREATE TABLE IF NOT EXISTS appConfig (appKey TEXT PRIMARY KEY, appValue TEXT)",
    "CREATE TABLE android_metadata (locale TEXT)",
]
AED_COLUMNS = ["id", "aedId", "placeName", "placeLat", "placeLng", "placeAddress", "placeCategory", "website",
               "placeDesc", "placePicUrl", "locationName", "locationLat", "locationLng", "locationDesc",
               "locationOpen", "locationTime", "locationPicUrl", "source", "verify", "modifyDate", "isActive",
               "placePhone"]
NEWS_COLUMNS = ["aedNewsId", "title", "url", "source", "postDate", "modifyNewsDate", "sort"]


def shipped(name, date_field):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return [r for r in json.load(f) if r[date_field] < CUTOFF]


def insert(db, table, columns, rows):
    sql = "INSERT INTO %s (%s) VALUES (%s)" % (table, ", ".join(columns), ", ".join("?" * len(columns)))
    # booleans become 1/0 (bool is an int in Python)
    db.executemany(sql, [[int(r[c]) if isinstance(r[c], bool) else r[c] for c in columns] for r in rows])


os.makedirs(os.path.dirname(OUT), exist_ok=True)
if os.path.exists(OUT):
    os.remove(OUT)
db = sqlite3.connect(OUT)
for statement in SCHEMA:
    db.execute(statement)
db.execute("INSERT INTO android_metadata VALUES ('zh_TW')")
insert(db, "AEDDetail", AED_COLUMNS, shipped("aed.json", "modifyDate"))
insert(db, "AEDNews", NEWS_COLUMNS, shipped("news.json", "modifyNewsDate"))
db.executemany("INSERT INTO appConfig VALUES (?, ?)", [("lastModifyDate", SINCE), ("lastModifyNewsDate", SINCE)])
db.execute("PRAGMA user_version = 1")
db.commit()
db.close()
print("wrote", OUT)
