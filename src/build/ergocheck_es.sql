-- Spanish texts for ergocheck_es.sqlite, run after ergocheck.sql.
UPDATE CHECKLIST_TIPO_RIESGO SET TIPO_RIESGO_ABREVIADO = 'Tipo de riesgo ' || substr('ABC', TIPO_RIESGO_ID, 1);
UPDATE CHECKLIST_NIVEL_I SET NIVEL_I_PREGUNTA = 'Pregunta de nivel I ' || NIVEL_I_INDEX;
UPDATE CHECKLIST_NIVEL_II SET NIVEL_II_PREGUNTA = 'Pregunta de nivel II ' || NIVEL_II_ID;
