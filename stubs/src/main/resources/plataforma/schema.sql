-- Stand-in for the platform (not part of the module): the platform's own tables the module reads and writes (H2 in Oracle mode).

-- ParametroSistema: system parameters (TIPO T texto, L logico S/N, I inteiro); CODUSU 0 = global.
CREATE TABLE TSIPAR (
    CHAVE VARCHAR(100) NOT NULL,
    CODUSU NUMBER(10) DEFAULT 0 NOT NULL,
    TIPO CHAR(1),
    TEXTO VARCHAR(4000),
    LOGICO CHAR(1),
    INTEIRO NUMBER(10),
    DESCRICAO VARCHAR(200),
    PRIMARY KEY (CHAVE, CODUSU)
);

-- Usuario: platform users.
CREATE TABLE TSIUSU (
    CODUSU NUMBER(10) NOT NULL PRIMARY KEY,
    NOMEUSU VARCHAR(100),
    EMAIL VARCHAR(200)
);

-- AvisoSistema: system notices shown to the users (CODUSU null = everyone).
CREATE TABLE TSIAVI (
    NUAVISO NUMBER(10) NOT NULL PRIMARY KEY,
    TITULO VARCHAR(400),
    DESCRICAO CLOB,
    TIPO CHAR(1),
    IDENTIFICADOR VARCHAR(100),
    IMPORTANCIA NUMBER(10),
    CODUSU NUMBER(10)
);

-- AnexoMensagem: e-mail attachments (TIPO = mime type, CID = Content-ID of inline ones).
CREATE TABLE TSIANX (
    NUANEXO NUMBER(10) NOT NULL PRIMARY KEY,
    NOMEARQUIVO VARCHAR(255),
    TIPO VARCHAR(100),
    CID VARCHAR(255),
    ANEXO BLOB
);

-- AnexoPorMensagem: attachments of a queue row (TMDFMG.CODFILA).
CREATE TABLE TSIAXM (
    CODFILA NUMBER(10) NOT NULL,
    NUANEXO NUMBER(10) NOT NULL,
    PRIMARY KEY (CODFILA, NUANEXO)
);

-- SMTP accounts read by ConfigEmailUtil.getConfigEMail(codSmtp) (TIPOCONEXAO SSL/STARTTLS/TLS, SENHA in Base64).
CREATE TABLE TSISMTP (
    CODSMTP NUMBER(10) NOT NULL PRIMARY KEY,
    SERVIDOR VARCHAR(255),
    PORTA NUMBER(10),
    TIPOCONEXAO VARCHAR(20),
    REMETENTE VARCHAR(255),
    USUARIO VARCHAR(255),
    SENHA VARCHAR(255),
    IGNORACERTIFICADO CHAR(1)
);
