-- Stand-in for the platform (not part of the module): the platform parameters the module reads.
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO, DESCRICAO) VALUES ('mge.responder.email.usuario.logado', 0, 'L', 'N', 'Responder e-mails ao usuário logado');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO, DESCRICAO) VALUES ('mgecom.solicitar.confirmacao.email', 0, 'L', 'N', 'Solicitar confirmação de leitura dos e-mails');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO, DESCRICAO) VALUES ('bi.enviadormsg.qtd.msgs.por.vez', 0, 'I', 50, 'Quantidade de mensagens enviadas por vez');
INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO, DESCRICAO) VALUES ('global.usar.paginacao.de.registros', 0, 'L', 'N', 'Usar paginação de registros');
