# Gathers the facts melvavo's Windows network help decides on, and carries out its actions.
# Prints one JSON object on standard output. The actions ask for administrator rights themselves
# and write a transcript to -LogFile.
param(
    [Parameter(Mandatory = $true)][string]$Operation,
    [string]$Upstream = '',
    [string]$Ethernet = '',
    [string]$BridgeMembers = '',
    [string]$LogFile = '',
    [string]$ResultFile = ''
)
$ErrorActionPreference = 'Stop'

function Get-Adapters {
    $members = @(Get-NetAdapterBinding -ComponentID ms_bridge -ErrorAction SilentlyContinue |
        Where-Object Enabled | ForEach-Object { (Get-NetAdapter -Name $_.Name).InterfaceGuid })
    foreach ($adapter in Get-NetAdapter) {
        [ordered]@{
            name           = $adapter.Name
            description    = $adapter.InterfaceDescription
            guid           = $adapter.InterfaceGuid
            interfaceIndex = $adapter.ifIndex
            status         = [string]$adapter.Status
            wifi           = ($adapter.NdisPhysicalMedium -eq 9) -or ("$($adapter.PhysicalMediaType)" -match '802\.11')
            physical       = [bool]$adapter.HardwareInterface
            bridgeMember   = $members -contains $adapter.InterfaceGuid
            defaultGateway = [bool](Get-NetRoute -InterfaceIndex $adapter.ifIndex -DestinationPrefix '0.0.0.0/0' -ErrorAction SilentlyContinue)
            ipv4           = @(Get-NetIPAddress -InterfaceIndex $adapter.ifIndex -AddressFamily IPv4 -ErrorAction SilentlyContinue | ForEach-Object IPAddress)
        }
    }
}

function Get-Bridge {
    $bridge = Get-CimInstance Win32_NetworkAdapter -Filter "ServiceName='BridgeMP'" -ErrorAction SilentlyContinue | Select-Object -First 1
    if (-not $bridge) { return $null }
    [ordered]@{
        adapterGuid = $bridge.GUID
        memberGuids = @(Get-NetAdapterBinding -ComponentID ms_bridge -ErrorAction SilentlyContinue |
            Where-Object Enabled | ForEach-Object { (Get-NetAdapter -Name $_.Name).InterfaceGuid })
    }
}

function Get-SharingConnections {
    $share = New-Object -ComObject HNetCfg.HNetShare
    foreach ($connection in @($share.EnumEveryConnection)) {
        [pscustomobject]@{
            Name   = $share.NetConnectionProps.Invoke($connection).Name
            Config = $share.INetSharingConfigurationForINetConnection.Invoke($connection)
        }
    }
}

function Get-Sharing {
    $sharing = [ordered]@{ enabled = $false; source = ''; target = '' }
    foreach ($connection in Get-SharingConnections) {
        if (-not $connection.Config.SharingEnabled) { continue }
        $sharing.enabled = $true
        # Type 0 is the public (shared) connection, type 1 the private one it is shared with.
        if ($connection.Config.SharingConnectionType -eq 0) { $sharing.source = $connection.Name } else { $sharing.target = $connection.Name }
    }
    $sharing
}

function Get-DiscoveryFacts {
    $active = @(Get-NetConnectionProfile -ErrorAction SilentlyContinue | ForEach-Object {
        switch ("$($_.NetworkCategory)") { 'DomainAuthenticated' { 'Domain' } default { "$_" } } })
    $profiles = $null
    try {
        $profiles = @(Get-NetFirewallProfile | ForEach-Object {
            [ordered]@{
                name                 = [string]$_.Name
                enabled              = "$($_.Enabled)" -eq 'True'
                active               = $active -contains [string]$_.Name
                defaultInboundAction = [string]$_.DefaultInboundAction
                allowInboundRules    = "$($_.AllowInboundRules)" -ne 'False'
            } })
    } catch { }
    [ordered]@{
        firewallProfiles = $profiles
        firewallProducts = @(Get-CimInstance -Namespace root/SecurityCenter2 -ClassName FirewallProduct -ErrorAction SilentlyContinue | ForEach-Object displayName)
        vpnConnections   = @(Get-VpnConnection -ErrorAction SilentlyContinue | ForEach-Object { [ordered]@{ name = $_.Name; connected = "$($_.ConnectionStatus)" -eq 'Connected' } })
        adapters         = @(Get-Adapters)
    }
}

function Invoke-Action {
    switch ($Operation) {
        'ConfigureIcs' {
            foreach ($connection in Get-SharingConnections) {
                if ($connection.Config.SharingEnabled) { $connection.Config.DisableSharing() }
            }
            foreach ($connection in Get-SharingConnections) {
                if ($connection.Name -eq $Upstream) { $connection.Config.EnableSharing(0) }
                elseif ($connection.Name -eq $Ethernet) { $connection.Config.EnableSharing(1) }
            }
            "Internet Connection Sharing from '$Upstream' to '$Ethernet' enabled."
        }
        'RestartIcsEthernet' {
            Restart-NetAdapter -Name $Ethernet -Confirm:$false
            "Adapter '$Ethernet' restarted."
        }
        'RemoveBridge' {
            foreach ($guid in ($BridgeMembers -split ',' | Where-Object { $_ })) {
                Get-NetAdapter | Where-Object InterfaceGuid -eq $guid | Disable-NetAdapterBinding -ComponentID ms_bridge -Confirm:$false
            }
            Get-PnpDevice -Class Net -ErrorAction SilentlyContinue | Where-Object Service -eq 'BridgeMP' |
                ForEach-Object { pnputil /remove-device $_.InstanceId | Out-Null }
            'Network bridge removed.'
        }
    }
}

function Test-Administrator {
    ([Security.Principal.WindowsPrincipal][Security.Principal.WindowsIdentity]::GetCurrent()).IsInRole(
        [Security.Principal.WindowsBuiltInRole]::Administrator)
}

switch ($Operation) {
    'Inspect' {
        ConvertTo-Json -Depth 5 -Compress ([ordered]@{ adapters = @(Get-Adapters); bridge = Get-Bridge; sharing = Get-Sharing })
    }
    'InspectDiscovery' {
        ConvertTo-Json -Depth 5 -Compress (Get-DiscoveryFacts)
    }
    { $_ -in 'ConfigureIcs', 'RestartIcsEthernet', 'RemoveBridge' } {
        if (-not (Test-Administrator)) {
            # Runs this script again with administrator rights; its result comes back through a file.
            $result = [IO.Path]::GetTempFileName()
            $arguments = @('-NoProfile', '-ExecutionPolicy', 'Bypass', '-File', "`"$PSCommandPath`"", '-Operation', $Operation,
                '-Upstream', "`"$Upstream`"", '-Ethernet', "`"$Ethernet`"", '-BridgeMembers', "`"$BridgeMembers`"",
                '-LogFile', "`"$LogFile`"", '-ResultFile', "`"$result`"")
            try {
                Start-Process powershell -Verb RunAs -Wait -WindowStyle Hidden -ArgumentList $arguments
                Get-Content -Raw $result
            } catch {
                ConvertTo-Json -Compress ([ordered]@{ success = $false; message = "Administrator rights were not granted: $($_.Exception.Message)" })
            } finally {
                Remove-Item $result -ErrorAction SilentlyContinue
            }
            exit 0
        }
        if ($LogFile) { Start-Transcript -Path $LogFile -Append | Out-Null }
        try {
            $outcome = [ordered]@{ success = $true; message = [string](Invoke-Action) }
        } catch {
            $outcome = [ordered]@{ success = $false; message = $_.Exception.Message }
        } finally {
            if ($LogFile) { Stop-Transcript | Out-Null }
        }
        $json = ConvertTo-Json -Compress $outcome
        if ($ResultFile) { Set-Content -Path $ResultFile -Value $json -Encoding UTF8 } else { $json }
    }
    default {
        Write-Error "Unknown operation: $Operation"
        exit 2
    }
}
