-- Seed of the SAFE API stand-in: every serverdb starts from these rows.
create table halaman (namafile varchar(100), isdev boolean, html clob);
insert into halaman values
 ('login.html', false, '<html><body><h1>SAFE Mobile</h1><form><input id="user"><input id="pass" type="password"><button>Login</button></form><script>console.log("login siap")</script></body></html>'),
 ('login.html', true, '<html><body><h1>SAFE Mobile (dev)</h1><form><input id="user"><input id="pass" type="password"><button>Login</button></form></body></html>'),
 ('utama.html', false, '<html><body><h1>Menu Utama</h1><script>JSIAndroid.loadmenu(JSIAndroid.readlocalmaster("select * from tmenu order by urut"))</script></body></html>'),
 ('absen.html', false, '<html><body><h1>Absen</h1></body></html>');

create table sesi (sid varchar(50), iduser varchar(50));
insert into sesi values ('SID-100', '100');

create table menu (iduser varchar(50), urut int, idmenu varchar(20), nama varchar(50), deskripsi varchar(100), html varchar(50),
 reload varchar(10), gbr varchar(50), versi varchar(10), activit varchar(50), kodetampil varchar(20), grupmenu varchar(20));
insert into menu values
 ('100', 1, 'M01', 'Beranda', 'Menu utama', 'utama', 'false', 'rumah', '1', 'pagemenu1', 'utama', 'UMUM'),
 ('100', 2, 'M02', 'Absen', 'Absen harian', 'absen', 'false', 'rumah', '1', 'page1', 'menu', 'UMUM');

create table usersafe (nopek varchar(20), serversafe varchar(50), sidsafe varchar(50));
insert into usersafe values ('100', 'SAFE1', 'SAFE-SID-100');

create table tokenfcm (iduser varchar(50), androidid varchar(50), token varchar(200));

create schema it;
create table it.device_plsql (kode varchar(20), plsql varchar(4000));
insert into it.device_plsql values ('ECM7H', 'begin kirim_ecm7h; end;');

create table pegawai (nopek varchar(20), nama varchar(50), tgllahir date);
insert into pegawai values ('100', 'Budi', '1990-01-31'), ('200', 'Sari', '1992-05-17');
