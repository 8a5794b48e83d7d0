-- ErgoCheck checklist database (assets/ergocheck.sqlite), read-only by ErgoCheckDataSource.
-- Column names in the case the code reads them. Placeholder rows of our own.
-- NIVEL_II_MODULO_RECOM / MODULO_ID: item 8 (ErgoIBV id) of an R.array.ergocheck_modules entry, -1 none.
-- E315-E318, E301/E303-E314, E901-E911 are the ids ModuleErgoCheck treats specially.
-- ergocheck_es.sql is run after this script for ergocheck_es.sqlite: same ids and indexes.

CREATE TABLE CHECKLIST_TIPO_RIESGO (
  TIPO_RIESGO_ID        INTEGER PRIMARY KEY NOT NULL,
  TIPO_RIESGO_ABREVIADO TEXT    NOT NULL
);

CREATE TABLE CHECKLIST_NIVEL_I (
  NIVEL_I_ID       TEXT    PRIMARY KEY NOT NULL,
  NIVEL_I_INDEX    INTEGER NOT NULL UNIQUE,
  TIPO_RIESGO_ID   INTEGER NOT NULL REFERENCES CHECKLIST_TIPO_RIESGO(TIPO_RIESGO_ID),
  NIVEL_I_PREGUNTA TEXT    NOT NULL
);

CREATE TABLE CHECKLIST_NIVEL_II (
  NIVEL_II_ID           TEXT    PRIMARY KEY NOT NULL,
  NIVEL_II_INDEX        INTEGER NOT NULL UNIQUE,
  NIVEL_II_PREGUNTA     TEXT    NOT NULL,
  NIVEL_II_MODULO_RECOM INTEGER NOT NULL DEFAULT -1
);

CREATE TABLE CHECKLIST_NIVELI_NIVELII (
  NIVEL_I_ID  TEXT NOT NULL REFERENCES CHECKLIST_NIVEL_I(NIVEL_I_ID),
  NIVEL_II_ID TEXT NOT NULL REFERENCES CHECKLIST_NIVEL_II(NIVEL_II_ID),
  PRIMARY KEY (NIVEL_I_ID, NIVEL_II_ID)
);

CREATE TABLE CHECKLIST_OTROSMODULOS_RECOM (
  NIVEL_II_ID        TEXT    NOT NULL,
  NIVEL_II_FILTRO_ID TEXT    NOT NULL,
  MODULO_ID          INTEGER NOT NULL
);

INSERT INTO CHECKLIST_TIPO_RIESGO VALUES (1, 'Risk type A'), (2, 'Risk type B'), (3, 'Risk type C');

INSERT INTO CHECKLIST_NIVEL_I VALUES
 ('I01', 1, 1, 'Level I question 1'),   -- E101-E103
 ('I02', 2, 2, 'Level I question 2'),   -- task type E315-E318, postures E301, E303, E304
 ('I03', 3, 2, 'Level I question 3'),   -- postures E311-E313
 ('I04', 4, 2, 'Level I question 4'),   -- postures E312, E314
 ('I05', 5, 3, 'Level I question 5'),   -- situations E901-E907, organisation E908-E911
 ('I06', 6, 1, 'Level I question 6');   -- brings nothing

INSERT INTO CHECKLIST_NIVEL_II VALUES
 ('E101',  1, 'Level II question E101',  7),
 ('E102',  2, 'Level II question E102', -1),
 ('E103',  3, 'Level II question E103', 23),
 ('E315', 10, 'Level II question E315', 10),
 ('E316', 11, 'Level II question E316', -1),
 ('E317', 12, 'Level II question E317', -1),
 ('E318', 13, 'Level II question E318', -1),
 ('E301', 20, 'Level II question E301',  8),
 ('E303', 21, 'Level II question E303',  8),
 ('E304', 22, 'Level II question E304', -1),
 ('E311', 23, 'Level II question E311',  8),
 ('E312', 24, 'Level II question E312', -1),
 ('E313', 25, 'Level II question E313', -1),
 ('E314', 26, 'Level II question E314', -1),
 ('E901', 30, 'Level II question E901', -1),
 ('E902', 31, 'Level II question E902', -1),
 ('E903', 32, 'Level II question E903', -1),
 ('E904', 33, 'Level II question E904', -1),
 ('E905', 34, 'Level II question E905', -1),
 ('E906', 35, 'Level II question E906', -1),
 ('E907', 36, 'Level II question E907', -1),
 ('E908', 37, 'Level II question E908', -1),
 ('E909', 38, 'Level II question E909', 12),
 ('E910', 39, 'Level II question E910', -1),
 ('E911', 40, 'Level II question E911', -1);

INSERT INTO CHECKLIST_NIVELI_NIVELII VALUES
 ('I01','E101'), ('I01','E102'), ('I01','E103'),
 ('I02','E315'), ('I02','E316'), ('I02','E317'), ('I02','E318'), ('I02','E301'), ('I02','E303'), ('I02','E304'),
 ('I03','E311'), ('I03','E312'), ('I03','E313'),
 ('I04','E312'), ('I04','E314'),
 ('I05','E901'), ('I05','E902'), ('I05','E903'), ('I05','E904'), ('I05','E905'), ('I05','E906'), ('I05','E907'),
 ('I05','E908'), ('I05','E909'), ('I05','E910'), ('I05','E911');

-- Both questions checked add the module: E102+E304 a new one (4), E901+E909 one already recommended (12).
INSERT INTO CHECKLIST_OTROSMODULOS_RECOM VALUES ('E102', 'E304', 4), ('E901', 'E909', 12);
