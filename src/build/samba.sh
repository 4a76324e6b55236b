#!/bin/bash
# Starts Debian's Samba on loopback for the file picker's SMB test: share "share" at
# /tmp/obletra-smb/share, user "obletra" with password "obletra". jcifs 1.3.17 speaks SMB1 only,
# so NT1 is allowed; it signs in with NTLMv2 (AuthService's lmCompatibility 3).
set -e
dir=/tmp/obletra-smb
[ -f $dir/smbd.pid ] && kill "$(cat $dir/smbd.pid)" 2>/dev/null || true
mkdir -p $dir/share $dir/state
cat > $dir/smb.conf <<CONF
[global]
    server min protocol = NT1
    interfaces = lo
    bind interfaces only = yes
    smb ports = 445
    map to guest = never
    passdb backend = tdbsam:$dir/state/passdb.tdb
    pid directory = $dir
    lock directory = $dir/state
    state directory = $dir/state
    cache directory = $dir/state
    private dir = $dir/state
    ncalrpc dir = $dir/state/ncalrpc
    log file = $dir/log
    disable netbios = yes
    load printers = no
[share]
    path = $dir/share
    read only = no
    valid users = obletra
    force user = root
CONF
id obletra >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin obletra
printf 'obletra\nobletra\n' | smbpasswd -c $dir/smb.conf -a -s obletra >/dev/null
smbd -D -s $dir/smb.conf
for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0; sleep 0.2; done
echo "smbd did not start" >&2; exit 1
